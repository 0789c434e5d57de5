/*
 * Shows one tab of the home page data as a vertical list. newInstance packs the data and a tab
 * index into the argument bundle, onCreate reads both back, and onCreateView picks the tab at that
 * index and hands it to a HomeCategoryTabAdapter. The fragment must be created through
 * newInstance: with no arguments set, getArguments returns null and onCreate fails.
 */
package in.soldadex.cilory.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.soldadex.cilory.R;
import in.soldadex.cilory.adapters.HomeCategoryTabAdapter;
import in.soldadex.cilory.model.json.HomePageData;
import in.soldadex.cilory.model.json.HomeTab;

public class HomeCategoryFragment extends Fragment {
    private int position;
    private HomePageData homePageData;

    public HomeCategoryFragment() {
    }

    public static HomeCategoryFragment newInstance(HomePageData homePageData, int position) {
        HomeCategoryFragment fragment = new HomeCategoryFragment();
        Bundle args = new Bundle();
        args.putSerializable("homepagedata", homePageData);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // A missing "position" key reads as 0, the first tab.
        this.position = bundle.getInt("position");
        homePageData = (HomePageData) bundle
                .getSerializable("homepagedata");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast holds only while the root of fragment_home_category is itself a RecyclerView.
        RecyclerView view = (RecyclerView) inflater.inflate(
                R.layout.fragment_home_category, container, false);

        FragmentActivity activity = this.getActivity();
        // The index must be below the tab count, or get throws; for example, three tabs allow
        // positions 0 to 2.
        HomeTab activeHomeTab = homePageData.getTabs().get(position);
        view.setAdapter(new HomeCategoryTabAdapter(activity, activeHomeTab));
        view.setHasFixedSize(true);
        view.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        return view;
    }
}

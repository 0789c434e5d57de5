/*
 * Builds a fixed list of navigation-drawer entries once, in the constructor, and renders them as
 * two row types: section headers and icon rows. Which entries appear depends on state read at
 * construction. The customer held by HttpService adds either one sign-in row or six account rows,
 * a configuration value may add a chat row, and the app's package info adds a version row. The
 * list is never rebuilt here, so a change in login state needs a new adapter, and the positions of
 * later entries shift with these conditions.
 */
package in.soldadex.cilory.adapters;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.joanzapata.iconify.widget.IconTextView;

import in.soldadex.cilory.R;
import in.soldadex.cilory.model.DrawerItem;
import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class DrawerListAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    /**
     * Entries in display order; only the constructor fills this list, so its size is fixed for the
     * adapter's life.
     */
    private List<DrawerItem> drawerItems;
    private AppCompatActivity appCompatActivity;

    public DrawerListAdapter(AppCompatActivity appCompatActivity, LayoutInflater layoutInflater) {
        this.layoutInflater = layoutInflater;
        this.appCompatActivity = appCompatActivity;
        drawerItems = new ArrayList<>();

        // Icon colours are resolved once from resources and stored in each DrawerItem, so getView
        // needs no context.
        int colorGrey = ContextCompat.getColor(appCompatActivity, R.color.drawer_item_icon_color_grey);
        int colorBlue = ContextCompat.getColor(appCompatActivity, R.color.drawer_item_icon_color_blue);
        int colorPink = ContextCompat.getColor(appCompatActivity, R.color.drawer_item_icon_color_pink);
        int colorOrange = ContextCompat.getColor(appCompatActivity, R.color.drawer_item_icon_color_orange);
        int colorOrange2 = ContextCompat.getColor(appCompatActivity, R.color.drawer_item_icon_color_orange2);
        int colorRed = ContextCompat.getColor(appCompatActivity, R.color.drawer_item_icon_color_red);
        int colorGreen = ContextCompat.getColor(appCompatActivity, R.color.drawer_item_icon_color_green);

        ContextCompat.getColor(appCompatActivity, R.color.facebook_button_color);
        ContextCompat.getColor(appCompatActivity, R.color.twitter_button_color);

        DrawerItem drawerItem = new DrawerItem();
        drawerItem.setTitle("Home");
        drawerItem.setIcon("{fa-home}");
        drawerItem.setIconColor(colorBlue);
        drawerItems.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.setTitle("Shop by Categories");
        drawerItem.setIcon("{fa-shopping-bag}");
        drawerItem.setIconColor(colorOrange2);
        drawerItems.add(drawerItem);

        // A header entry carries only a title, with no icon or colour; getView shows it with the
        // header view.
        drawerItem = new DrawerItem();
        drawerItem.setTitle("My Account".toUpperCase());
        drawerItem.setHeader(true);
        drawerItems.add(drawerItem);
        CustomerProfile customerProfile = HttpService.getInstance().getAppCustomer();
        // If GeneralUtils does not accept the profile, only a sign-in row follows the header;
        // otherwise six account rows do, which shifts every later entry's position by five.
        if (!GeneralUtils.isValidCustomer(customerProfile)) {

            drawerItem = new DrawerItem();
            drawerItem.setTitle("Login / Sign Up");
            drawerItem.setIcon("{fa-sign-in}");
            drawerItem.setIconColor(colorPink);
            drawerItems.add(drawerItem);
        } else {
            //User is logged In
            drawerItem = new DrawerItem();
            drawerItem.setTitle("My Wallet");
            drawerItem.setIcon("{fa-google-wallet}");
            drawerItem.setIconColor(colorOrange);
            drawerItems.add(drawerItem);

            drawerItem = new DrawerItem();
            drawerItem.setTitle("My Wishlist");
            drawerItem.setIcon("{fa-heart}");
            drawerItem.setIconColor(colorRed);
            drawerItems.add(drawerItem);

            drawerItem = new DrawerItem();
            drawerItem.setTitle("My Orders");
            drawerItem.setIcon("{fa-archive}");
            drawerItem.setIconColor(colorBlue);
            drawerItems.add(drawerItem);

            drawerItem = new DrawerItem();
            // This row's title is the customer's full name rather than a fixed label.
            drawerItem.setTitle(customerProfile.getFullname());
            drawerItem.setIcon("{fa-user}");
            drawerItem.setIconColor(colorGreen);
            drawerItems.add(drawerItem);

            drawerItem = new DrawerItem();
            drawerItem.setTitle("My Addresses");
            drawerItem.setIcon("{fa-language}");
            drawerItem.setIconColor(colorBlue);
            drawerItems.add(drawerItem);

            drawerItem = new DrawerItem();
            drawerItem.setTitle("Logout");
            drawerItem.setIcon("{fa-sign-out}");
            drawerItem.setIconColor(colorPink);
            drawerItems.add(drawerItem);
        }

        drawerItem = new DrawerItem();
        drawerItem.setTitle("Contact".toUpperCase());
        drawerItem.setHeader(true);
        drawerItems.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.setTitle("Call us");
        drawerItem.setIcon("{fa-headphones}");
        drawerItem.setIconColor(colorBlue);
        drawerItems.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.setTitle("Write to us");
        drawerItem.setIcon("{fa-envelope}");
        drawerItem.setIconColor(colorGreen);
        drawerItems.add(drawerItem);

        // The chat row is added only when this value is non-empty and parses to exactly 1;
        // parseInt throws NumberFormatException for a non-numeric value, which would abort the
        // constructor.
        String isZopimAvailable = HttpService.getInstance().getConfiguration("ZOPIM_CHAT_CONFIG");
        if (!TextUtils.isEmpty(isZopimAvailable) && Integer.parseInt(isZopimAvailable) == 1) {
            drawerItem = new DrawerItem();
            drawerItem.setTitle("Chat with us");
            drawerItem.setIcon("{fa-comments}");
            drawerItem.setIconColor(colorRed);
            drawerItems.add(drawerItem);
        }

        drawerItem = new DrawerItem();
        drawerItem.setTitle(" Contact us");
        drawerItem.setIcon("{fa-location-arrow}");
        drawerItem.setIconColor(colorGrey);
        drawerItems.add(drawerItem);


        // A header with no title: getView hides the header text and shows only the divider, giving
        // an unlabelled section break.
        drawerItem = new DrawerItem();
        drawerItem.setHeader(true);
        drawerItems.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.setTitle("Help");
        drawerItem.setIcon("{fa-question-circle}");
        drawerItem.setIconColor(colorGrey);
        drawerItems.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.setTitle("Cancellation & Returns");
        drawerItem.setIcon("{fa-undo}");
        drawerItem.setIconColor(colorGrey);
        drawerItems.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.setTitle("Shipping Policy");
        drawerItem.setIcon("{fa-plane}");
        drawerItem.setIconColor(colorGrey);
        drawerItems.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.setTitle("Privacy Policy");
        drawerItem.setIcon("{fa-shield}");
        drawerItem.setIconColor(colorGrey);
        drawerItems.add(drawerItem);

// FOR APP VERSION NAME
        try {
            // Looks up the app's own package; if that fails, the catch prints the stack trace and
            // neither the divider nor the version row is added.
            PackageInfo pInfo = appCompatActivity.getPackageManager().getPackageInfo(appCompatActivity.getPackageName(), 0);

            DrawerItem versionItem = new DrawerItem();
            // The title is the package versionName followed by a fixed suffix, e.g. versionName
            // "2.3" gives "2.3 (118)".
            versionItem.setTitle(pInfo.versionName + " (118)");
            versionItem.setIcon("{fa-flag}");
            versionItem.setIconColor(colorOrange);

            // The untitled divider header goes in before the version row, so the version sits in
            // its own final section.
            drawerItem = new DrawerItem();
            drawerItem.setHeader(true);
            drawerItems.add(drawerItem);

            drawerItems.add(versionItem);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getCount() {
        return drawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return drawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers map to type 0 and all other entries to type 1, so a recycled view is reused only
        // for a row of the same kind; returned values must stay between 0 and getViewTypeCount() -
        // 1.
        return (((DrawerItem) getItem(position)).isHeader()) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers report themselves disabled, so the list does not treat them as clickable or
        // selectable.
        DrawerItem drawerItem = (DrawerItem) getItem(position);
        return !drawerItem.isHeader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerItemHolder holder;
        // On first use, a row inflates drawer_list_item and caches its four views in a holder kept
        // in the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.drawer_list_item, null);
            holder = new DrawerItemHolder();
            holder.imageView = (IconTextView) convertView.findViewById(R.id.drawer_item_icon);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.drawer_item_title);
            holder.headerTextView = (TextView) convertView.findViewById(R.id.drawer_item_header);
            holder.divider = (TextView) convertView.findViewById(R.id.textDivider);
            convertView.setTag(holder);
        } else {
            holder = (DrawerItemHolder) convertView.getTag();
        }

        DrawerItem drawerItem = drawerItems.get(position);
        if (drawerItem.isHeader()) {
            //FOR SECTION HEADER
            if (TextUtils.isEmpty(drawerItem.getTitle())) {
                holder.headerTextView.setVisibility(View.GONE);
            } else {
                holder.headerTextView.setText(drawerItem.getTitle());
                holder.headerTextView.setVisibility(View.VISIBLE);
            }
            holder.divider.setVisibility(View.VISIBLE);
            holder.titleTextView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
        } else {
            // Item rows show the title, put the icon markup string into the IconTextView in the
            // stored colour, and hide the header text.
            holder.titleTextView.setText(drawerItem.getTitle());
            holder.titleTextView.setVisibility(View.VISIBLE);
            holder.imageView.setText(drawerItem.getIcon());
            holder.imageView.setTextColor(drawerItem.getIconColor());
            holder.imageView.setVisibility(View.VISIBLE);
            holder.headerTextView.setVisibility(View.GONE);

        }

        return convertView;
    }

    /**
     * Holds the four views of one drawer row; imageView is an IconTextView that renders icon
     * markup such as {fa-home} as a glyph.
     */
    static class DrawerItemHolder {
        IconTextView imageView;
        TextView titleTextView;
        TextView headerTextView, divider;
    }
}

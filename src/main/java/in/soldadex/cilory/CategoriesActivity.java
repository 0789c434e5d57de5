/*
 * Loads every category in one request, then builds a two-level list under the requested parent by
 * scanning the whole list with getChildren. The loaded list is kept in allCategories, so the click
 * handler can use getChildren again to decide whether a tapped row opens more sub-categories or a
 * product list. Heading rows are new Category objects with only a name, and the click handler
 * skips them by their id of 0.
 */
package in.soldadex.cilory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import in.soldadex.cilory.adapters.CategoryAdapter;
import in.soldadex.cilory.model.xml.Category;
import in.soldadex.cilory.model.xml.Prestashop;
import in.soldadex.cilory.service.HttpService;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The categories under the "CATEGORY_ID" extra: each child with children of its own is a heading
 * (id 0) above them, a child without any is a row. A row with children opens its sub-categories,
 * a leaf opens its product list.
 */
public class CategoriesActivity extends BaseActivity {

    /**
     * Starts empty and is replaced only when the response has a categories list; a response with
     * null categories leaves it empty, and the screen shows no rows.
     */
    private List<Category> allCategories = new ArrayList<>();

    @Override
    protected String getGAScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return getClass().getSimpleName();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_categories;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stays a child screen if a subclass already set the flag, or becomes one when the "CHILD"
        // extra is true.
        setupAsChild = setupAsChild || getIntent().getBooleanExtra("CHILD", false);
        super.onCreate(savedInstanceState);

        // With no extra the parent id defaults to 1.
        final int categoryId = getIntent().getIntExtra("CATEGORY_ID", 1);
        final ListView categoriesListView = (ListView) findViewById(R.id.categoriesListView);
        categoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category category = (Category) parent.getItemAtPosition(position);
                // Heading rows carry only a name, so their id is 0 and tapping them does nothing.
                if (category.getId() == 0) {
                    return;
                }
                Intent intent;
                // A grandchild row can have children of its own; it then opens
                // SubCategoriesActivity instead of a product list. Only the product list gets a
                // "TITLE" extra.
                if (getChildren(category.getId()).isEmpty()) {
                    intent = new Intent(getBaseContext(), ProductListActivity.class);
                    intent.putExtra("TITLE", category.getName());
                } else {
                    intent = new Intent(getBaseContext(), SubCategoriesActivity.class);
                }
                intent.putExtra("CATEGORY_ID", category.getId());
                startActivity(intent);
            }
        });

        startCircularProgressBar();
        HttpService.getInstance().getAllCategories(new Callback<Prestashop>() {
            @Override
            public void success(Prestashop prestashop, Response response) {
                stopAllProgressBars();
                if (prestashop.getCategories() != null) {
                    allCategories = prestashop.getCategories();
                }
                // Example: if parent 1 has children A (id 2, with children 5 and 6) and B (id 3, a
                // leaf), the rows are heading A, 5, 6, B. Anything deeper than grandchildren is
                // not listed here.
                List<Category> rows = new ArrayList<>();
                for (Category child : getChildren(categoryId)) {
                    List<Category> grandChildren = getChildren(child.getId());
                    if (grandChildren.isEmpty()) {
                        rows.add(child);
                    } else {
                        Category heading = new Category();
                        heading.setName(child.getName());
                        rows.add(heading);
                        rows.addAll(grandChildren);
                    }
                }
                categoriesListView.setAdapter(new CategoryAdapter(getLayoutInflater(), rows));
            }

            @Override
            public void failure(RetrofitError error) {
                stopAllProgressBars();
                handleRetrofitError(error);
            }
        });
    }

    /**
     * Scans the whole loaded list on each call, so the build loop scans once per child; the result
     * is in list order.
     */
    private List<Category> getChildren(int parentId) {
        List<Category> children = new ArrayList<>();
        for (Category category : allCategories) {
            if (category.getIdParent() == parentId) {
                children.add(category);
            }
        }
        return children;
    }
}

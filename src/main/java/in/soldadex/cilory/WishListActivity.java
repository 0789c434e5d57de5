/*
 * Shows the customer's wish list as a two-column grid, fetching it from the server on every
 * resume. The fetch result replaces the adapter's products and switches an empty-list layout on or
 * off. removeProductFromWishList sends a request and, on success, fetches the whole list again, so
 * the grid shows the server's list.
 */
package in.soldadex.cilory;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;

import in.soldadex.cilory.adapters.WishListAdapter;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.Wishlist;
import in.soldadex.cilory.service.HttpService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WishListActivity extends BaseActivity {

    /**
     * Created once in onCreate. Each fetch hands it a new product list.
     */
    private WishListAdapter wishListAdapter;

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
        return R.layout.activity_wish_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ObservableRecyclerView wishListRecyclerView = (ObservableRecyclerView) findViewById(R.id.wishListRecyclerView);
        // Lets the RecyclerView skip re-measuring itself when item contents change.
        wishListRecyclerView.setHasFixedSize(true);

        // Setup Adapter
        wishListAdapter = new WishListAdapter(this);
        wishListRecyclerView.setAdapter(wishListAdapter);

        // Layout Manager
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        wishListRecyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here reloads the list on first show and each time the user comes back to this
        // screen.
        getWishlistProducts();
    }

    private void getWishlistProducts() {
        startSmoothProgressBar();
        HttpService.getInstance().getWishListProducts(new Callback<Wishlist>() {
            @Override
            public void success(Wishlist wishList, Response response) {
                stopAllProgressBars();
                // The empty layout is shown for an empty list and hidden otherwise. The adapter
                // still gets the empty list, so items from an earlier fetch are cleared.
                if (wishList.getProducts().isEmpty()) {
                    findViewById(R.id.emptyWishlistLayout).setVisibility(View.VISIBLE);
                }
                else {
                    findViewById(R.id.emptyWishlistLayout).setVisibility(View.GONE);
                }
                wishListAdapter.setProducts(wishList.getProducts());
                wishListAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                stopAllProgressBars();
                handleRetrofitError(error);
            }
        });
    }

    /**
     * Removal is not applied locally. The grid only changes when the reload after a successful
     * request returns.
     */
    public void removeProductFromWishList(final int productId) {
        startSmoothProgressBar();
        HttpService.getInstance().addRemoveFromWishList(productId, 1, new Callback<GenericResponse>() {
            @Override
            public void success(GenericResponse genericResponse, Response response) {
                stopAllProgressBars();
                // refresh
                getWishlistProducts();
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed removal stops the progress bar and shows the error; the list is left as
                // it was.
                stopAllProgressBars();
                handleRetrofitError(error);
            }
        });
    }
}

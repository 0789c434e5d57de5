/*
 * Shows the confirmation screen after an order is placed. onCreate reads the order id from the
 * intent, wires the buttons that leave the screen, and shows or hides the refer-and-earn block
 * from a server configuration flag. It also requests home page data, and that callback fills two
 * horizontal product carousels. The homePageData field is set only by that callback, so the two
 * layout builders must run after it. Every exit finishes this activity before starting the next
 * one, and the share actions all build one message from configuration text plus a tracked link.
 */
package in.soldadex.cilory;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.soldadex.cilory.adapters.RecentlyViewedProductsAdapter;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.HomePageData;
import in.soldadex.cilory.model.json.Product;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreateOrderActivity extends BaseActivity {

    /**
     * Null until the home page data callback in onCreate assigns it, which is why the two carousel
     * builders are called only from there.
     */
    private HomePageData homePageData;

    @Override
    protected String getGAScreenName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected String getTagName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_create_order;
    }

    /**
     * Fills the horizontal best sellers carousel from homePageData using the recently viewed
     * adapter. When the list is empty it hides the whole section, so no blank row is left on
     * screen.
     */
    private void generateBestSellersLayout(){
        RecyclerView bestSellerRecyclerView = (RecyclerView) findViewById(R.id.bestSellersRecyclerView);
        bestSellerRecyclerView.setHasFixedSize(true);
        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        bestSellerRecyclerView.setLayoutManager(recyclerViewLayoutManager);

        List<Product> products = homePageData.getBestsellers();
        RecentlyViewedProductsAdapter recentlyViewedProductsAdapter = new RecentlyViewedProductsAdapter();
        recentlyViewedProductsAdapter.setItems(products);
        bestSellerRecyclerView.setAdapter(recentlyViewedProductsAdapter);

        // Relies on the list being non-null in the response, since isEmpty is called on it
        // directly.
        if(products.isEmpty()){
            findViewById(R.id.bestSellersLayout).setVisibility(View.GONE);
        }else{
            findViewById(R.id.bestSellersLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same steps as the best sellers builder, applied to the new products list and its own
     * section.
     */
    private void generateNewProductsLayout(){
        RecyclerView newProductsRecyclerView = (RecyclerView) findViewById(R.id.newProductsRecyclerView);
        newProductsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        newProductsRecyclerView.setLayoutManager(recyclerViewLayoutManager);

        List<Product> products = homePageData.getNewProducts();
        RecentlyViewedProductsAdapter recentlyViewedProductsAdapter = new RecentlyViewedProductsAdapter();
        recentlyViewedProductsAdapter.setItems(products);
        newProductsRecyclerView.setAdapter(recentlyViewedProductsAdapter);

        if(products.isEmpty()){
            findViewById(R.id.newProductsLayout).setVisibility(View.GONE);
        }else{
            findViewById(R.id.newProductsLayout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setupAsChild = true;
        this.showMenuIcons = false;
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the caller passed no ORDERID extra, so the label would then read #0.
        int orderId = getIntent().getIntExtra("ORDERID", 0);
        TextView orderLabel = (TextView) findViewById(R.id.orderLabel);
        // Html.fromHtml renders the bold tags around the reference number; the id is an int, so it
        // adds no markup of its own.
        orderLabel.setText(Html.fromHtml("Your order has been placed with reference <b>#" + orderId + "</b>"));

        Button goHomeBtn = (Button) findViewById(R.id.goHomeBtn);
        goHomeBtn.setVisibility(View.VISIBLE);
        goHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goHome();
            }
        });

        Button orderHistoryBtn = (Button) findViewById(R.id.orderHistorybtn);
        orderHistoryBtn.setVisibility(View.VISIBLE);
        orderHistoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewOrderHistory();
            }
        });

        // The toolbar's navigation arrow goes home, like the back key and the home button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goHome();
            }
        });

        // The section shows only when the configuration value parses to exactly 1. A missing or
        // empty value hides it, and so do values such as "0" or "2".
        String refernEarnEnabled = HttpService.getInstance().getConfiguration("SHOW_REFER_AND_EARN");
        if(TextUtils.isEmpty(refernEarnEnabled) || Integer.parseInt(refernEarnEnabled) != 1){
            findViewById(R.id.referAndEarnLayout).setVisibility(View.GONE);
        }else{
            TextView howItWorksBtn = (TextView) findViewById(R.id.howItWorksBtn);
            howItWorksBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
                    intent.putExtra("URL", "https://www.shop.example/content/19-refer-and-earn-terms-and-conditions?mobile=1");
                    startActivity(intent);
                }
            });

            Button btn = (Button) findViewById(R.id.referAndEarnBtn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The referral link is fetched only for a valid customer; otherwise a toast
                    // asks the user to log in and no request is made.
                    if(GeneralUtils.isValidCustomer(HttpService.getInstance().getAppCustomer())){
                        // The HUD is hidden in both callbacks, so it does not stay up after the
                        // request ends either way.
                        showProgressHUD(false);
                        HttpService.getInstance().getReferralUrl(new Callback<GenericResponse>(){
                            @Override
                            public void failure(RetrofitError error) {
                                // A failed referral request only closes the HUD, with no message
                                // to the user.
                                hideProgressHUD();
                            }

                            @Override
                            public void success(GenericResponse response, Response rawResponse) {
                                hideProgressHUD();
                                showReferAndEarnDialog(response.getReferralUrl());
                            }
                        });
                    }else{
                        Toast.makeText(CreateOrderActivity.this, "Please login", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            findViewById(R.id.referAndEarnLayout).setVisibility(View.VISIBLE);
        }

        // Loads the carousels asynchronously; on failure the sections keep their layout visibility
        // and the error goes to the shared handler.
        HttpService.getInstance().getHomePageData(new Callback<HomePageData>() {
            @Override
            public void success(HomePageData response, Response response2) {
                homePageData = response;
                generateBestSellersLayout();
                generateNewProductsLayout();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleRetrofitError(retrofitError);
            }
        });
    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    /**
     * Finishes this screen, then starts home with FLAG_ACTIVITY_CLEAR_TOP. If home is already in
     * the task, the activities above it are closed instead of a new copy being stacked.
     */
    private void goHome(){
        this.finish();
        Intent intent = new Intent (getBaseContext(), HomePagerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Finishes this screen and opens order history with REORDER_TO_FRONT, so an existing instance
     * in the task is moved to the front. NEW_ORDER=true is passed along.
     */
    private void viewOrderHistory(){
        this.finish();
        Intent intent = new Intent (getBaseContext(), MyOrdersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("NEW_ORDER", true);
        startActivity(intent);
    }

    /**
     * Sends the share text to any app that handles plain-text ACTION_SEND. It is also the fallback
     * for both app-specific share methods, and its View parameter fits a layout onClick binding.
     */
    public void openShare(View v) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getShareMsgWithUrl());
        intent.setType("text/plain");
        startActivity(intent);
    }

    /**
     * Restricts the intent to one app package. If startActivity throws, for example because that
     * app is not installed, it falls back to the generic share.
     */
    public void shareViaFacebook(View v) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, getShareMsgWithUrl());
            intent.setType("text/plain");
            intent.setPackage("com.facebook.katana");
            startActivity(intent);
        }catch (Exception e){
            openShare(v);
        }
    }

    /**
     * Same as shareViaFacebook, but targeting a different app package.
     */
    public void shareViaWhatsapp(View v) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, getShareMsgWithUrl());
            intent.setType("text/plain");
            intent.setPackage("com.whatsapp");
            startActivity(intent);
        }catch (Exception e){
            openShare(v);
        }
    }

    /**
     * Uses SITE_SHARE_MSG from configuration, or a fixed default when that value is empty or
     * missing. It then appends the store link on a new line, with tracking parameters naming this
     * share source.
     */
    private String getShareMsgWithUrl(){
        String shareMsg = HttpService.getInstance().getConfiguration("SITE_SHARE_MSG");
        if(TextUtils.isEmpty(shareMsg)){
            shareMsg = "Shop from a proud Indian company serving since 2010";
        }
        return shareMsg + "\nhttps://www.shop.example?utm_source=ThankYouApp&utm_medium=share";
    }

    /**
     * Shows the referral link in a dialog. Tapping the link copies it to the clipboard, and the
     * share button opens a chooser with a prefilled message; both actions dismiss the dialog.
     */
    private void showReferAndEarnDialog(final String url){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( "Share this link");

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_share_and_earn, null);
        builder.setView(dialogView);
        // show() returns the dialog that the two click handlers later dismiss. The views are found
        // through dialogView, which was inflated here, so the lookup works after showing.
        final AlertDialog alertDialog = builder.show();

        TextView txt = (TextView) dialogView.findViewById(R.id.referralUrl);
        txt.setText(url);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Builds a plain-text clip holding just the URL.
                ClipData clip = ClipData.newPlainText("", url);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(), "Url copied", Toast.LENGTH_SHORT).show();
                alertDialog.dismiss();
            }
        });

        View shareBtn = dialogView.findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String shareMsg = "Get ₹250 instantly by signing up on Northwind. Use this link: " + url;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Get ₹250 now!!");
                intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                // createChooser makes the user pick a target app each time rather than falling
                // through to a saved default.
                startActivity(Intent.createChooser(intent, "Share using"));
                alertDialog.dismiss();
            }
        });
    }
}

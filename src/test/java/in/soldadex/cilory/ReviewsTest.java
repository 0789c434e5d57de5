/*
 * Tests the review features of the product screens under Robolectric, using helpers shared with
 * ProductTest and CartTest. One test checks the star preview on the product page and the paged
 * full list, including a page that fails and is asked for again. The other checks the login gate,
 * rating, required text, gallery and camera photos, and that a resubmission replaces the photo. It
 * also covers a screen recreated while the camera is in front. Before each test the app is booted,
 * file roots are reset and HttpService gets the application context. myReviewImages reads the
 * customer's stored review from the server so photo changes can be compared.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.service.HttpService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static in.soldadex.cilory.ProductTest.app;
import static in.soldadex.cilory.ProductTest.layout;
import static in.soldadex.cilory.ProductTest.product;
import static in.soldadex.cilory.ProductTest.shown;
import static in.soldadex.cilory.ProductTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

    @Before
    public void boot() throws Exception {
        AppHost.boot();
        ProductTest.freshFileRoots();
        HttpService.getInstance().setContext(app());
    }

    @Test
    public void previewWithStarsThenAllReviewsPageByPage() {
        Activity dress = AppHost.launch(product(109));
        assertEquals("2 Customer Reviews", text(dress, R.id.reviewsLayoutTitle));
        LinearLayout stars = dress.findViewById(R.id.reviewsRatingLayout);
        // For 4.5 stars that is 4 full views plus 1 half, so the rating text sits at index 5.
        assertEquals(6, stars.getChildCount());   // 4 full, 1 half, no empty, and the text
        assertEquals("4.5 out of 5 stars", ((TextView) stars.getChildAt(5)).getText().toString());
        LinearLayout rows = dress.findViewById(R.id.reviewsContent);
        assertEquals("Sneha", ((TextView) rows.getChildAt(0).findViewById(R.id.reviewAuthor)).getText().toString());
        assertEquals("Pretty Pretty dress, a little long.", ((TextView) rows.getChildAt(0).findViewById(R.id.reviewText)).getText().toString());

        // the crew neck has more than one page (10 a page)
        ProductDetailsActivity tee = (ProductDetailsActivity) AppHost.launch(product(103));
        // Strips the suffix from a title such as "12 Customer Reviews" to get 12.
        int count = Integer.parseInt(text(tee, R.id.reviewsLayoutTitle).replace(" Customer Reviews", ""));
        // More than one page but no more than two, so one extra load brings in every review.
        assertTrue(count > 10 && count <= 20);
        tee.findViewById(R.id.seeAllReviewsButton).performClick();
        Activity all = AppHost.next(tee);
        RecyclerView list = layout((RecyclerView) all.findViewById(R.id.reviewsRecyclerView));
        // The list holds one more item than loaded reviews: 10 reviews give 11 items, with the
        // load-more footer at position 10.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(count + " Customer Reviews", ((TextView) list.getChildAt(0).findViewById(R.id.reviewsLayoutTitle)).getText().toString());
        RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(10);
        // a page that fails to come is asked for again by the next tap
        AppHost.failNext("product-reviews");
        footer.itemView.findViewById(R.id.loadMoreReviewsBtn).performClick();
        CartTest.assertSnackbar(all, "No internet connection.");
        footer.itemView.findViewById(R.id.loadMoreReviewsBtn).performClick();
        AppHost.settle();
        // Laid out again so holders exist for the newly added items.
        layout(list);
        assertEquals(count + 1, list.getAdapter().getItemCount());
        // Once all count reviews are loaded, the footer moves to position count and its button is
        // hidden.
        assertFalse(list.findViewHolderForAdapterPosition(count).itemView.findViewById(R.id.loadMoreReviewsBtn).isShown());
    }

    @Test
    public void writeReviewNeedsALoginThenRatesAttachesAPhotoAndSubmits() throws Exception {
        ProductDetailsActivity tee = (ProductDetailsActivity) AppHost.launch(product(111));
        // Product 111 starts with no reviews.
        assertEquals("Be the first to write a review", text(tee, R.id.writeReviewButtonText));
        tee.findViewById(R.id.writeReviewButtonText).performClick();
        // Before login the tap only shows a toast and starts nothing.
        assertEquals("Please login to post a review", ShadowToast.getTextOfLatestToast());

        ProductTest.signUp();
        tee.findViewById(R.id.writeReviewButtonText).performClick();
        // The intent is kept so the same screen can be opened again later for the second visit.
        Intent write = shadowOf(tee).getNextStartedActivity();
        WriteReviewActivity w = (WriteReviewActivity) AppHost.launch(write);
        assertEquals("Boys Graphic T-Shirt", text(w, R.id.productName));
        // Submitting stays disabled until a rating is set.
        assertFalse(w.findViewById(R.id.submitRatingBtn).isEnabled());

        // stars: 4 is sent at once; tapping 4 again clears it; then 5
        star(w, 3);
        assertTrue(shown(w, R.id.ratingPosted));
        star(w, 3);
        // Tapping the selected star again clears the rating and shows the rating error.
        assertTrue(shown(w, R.id.ratingError));
        assertFalse(w.findViewById(R.id.submitRatingBtn).isEnabled());
        star(w, 4);
        assertTrue(shown(w, R.id.ratingPosted));

        // A rating alone is not enough: an empty review text is rejected with a snackbar.
        ProductTest.clickText(w.findViewById(R.id.contentView), "SUBMIT REVIEW");
        AppHost.settle();
        CartTest.assertSnackbar(w, "Please write your review");

        // a photo from the gallery
        pick(w, 1);
        Intent gallery = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/42");
        // Lets the content resolver hand back the PNG bytes for the picked gallery URI.
        shadowOf(app().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png()));
        // Delivers the gallery pick as an activity result carrying the photo URI.
        shadowOf(w).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        ((EditText) w.findViewById(R.id.reviewTitle)).setText("Kids love it");
        ((EditText) w.findViewById(R.id.review)).setText("Bright print, washes well.");
        ProductTest.clickText(w.findViewById(R.id.contentView), "SUBMIT REVIEW");
        AppHost.settle();
        assertEquals("Thanks! Your review has been submitted", snackbar(w));
        // Keeps the ids of the first stored photo so the replacement can be compared against them.
        List<Integer> firstPhoto = myReviewImages();
        assertEquals(1, firstPhoto.size());

        // my review comes back on the next visit, and a camera photo replaces the first one
        ActivityController<WriteReviewActivity> visit = Robolectric.buildActivity(WriteReviewActivity.class, write).setup();
        AppHost.settle();
        w = visit.get();
        assertEquals("Kids love it", text(w, R.id.reviewTitle));
        assertEquals("Bright print, washes well.", text(w, R.id.review));
        assertTrue(w.findViewById(R.id.submitRatingBtn).isEnabled());
        // Registers an activity for ACTION_IMAGE_CAPTURE so the capture intent resolves to an app.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        pick(w, 0);
        Intent capture = shadowOf(w).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a FileProvider content URI whose file name begins with JPEG_.
        assertTrue(output.toString().startsWith("content://com.cilory.app.fileprovider/pictures/JPEG_"));
        // Acts as the camera by writing the image into the app's Pictures directory under the
        // URI's last segment.
        try (FileOutputStream out = new FileOutputStream(new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            out.write(png());
        }
        // the system recreates the screen while the camera is in front
        visit.recreate();
        AppHost.settle();
        w = visit.get();
        // The result carries no data, so the photo must be found through the output file chosen
        // before the recreation.
        shadowOf(w).receiveResult(capture, Activity.RESULT_OK, null);
        ProductTest.clickText(w.findViewById(R.id.contentView), "SUBMIT REVIEW");
        AppHost.settle();
        assertEquals("Thanks! Your review has been submitted", snackbar(w));
        // Still exactly one image, but with different ids: the camera photo replaced the gallery
        // one rather than being added.
        assertEquals(1, myReviewImages().size());
        assertNotEquals(firstPhoto, myReviewImages());

        Activity again = AppHost.launch(product(111));
        // The submitted review now shows on the product page under the signed-up buyer's name.
        assertEquals("1 Customer Reviews", text(again, R.id.reviewsLayoutTitle));
        assertEquals("Test Buyer", ((TextView) again.findViewById(R.id.reviewsContent).findViewById(R.id.reviewAuthor)).getText().toString());
    }

    /**
     * index is zero-based, so 3 is the fourth star; settling lets the rating request complete
     * before assertions.
     */
    private static void star(Activity w, int index) {
        ((LinearLayout) w.findViewById(R.id.reviewRatingLayout)).getChildAt(index).performClick();
        AppHost.settle();
    }

    /** Opens the photo chooser and picks "Take Photo" (0) or "Choose From Gallery" (1). */
    private static void pick(Activity w, int item) {
        ProductTest.clickText(w.findViewById(R.id.contentView), "ADD A PHOTO");
        // populateItems creates the list rows so getChildAt can return the chosen one.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).populateItems();
        items.performItemClick(items.getChildAt(item), item, item);
    }

    private static byte[] png() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A 1200x900 PNG, used both for the gallery stream and the camera file.
        Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private static String snackbar(Activity a) {
        // Reads the text view that the Material library places inside a shown Snackbar.
        return ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private static List<Integer> myReviewImages() {
        final List<Integer> images = new ArrayList<>();
        // The callback fills the list; settling before returning makes sure it has run, and a
        // failure rethrows to fail the test.
        HttpService.getInstance().getCustomerProductReview(111, new Callback<GenericResponse>() {
            @Override
            public void success(GenericResponse r, Response response) {
                images.addAll(r.getReview().getImages());
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        AppHost.settle();
        return images;
    }
}

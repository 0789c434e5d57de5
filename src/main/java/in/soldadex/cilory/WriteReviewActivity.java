/*
 * Lets the customer rate and review one product whose id, name, images and link name come from the
 * intent. onCreate shows the product, then loads the customer's existing review and fills in the
 * stars, text, title and first review image. Tapping a star posts the rating at once. Text, title
 * and an optional photo are sent separately by submitReview. A photo from the camera or gallery is
 * scaled to fit an 800 by 600 box and kept as a base64 JPEG data URL until submitted. The camera's
 * file path is saved across recreation because the camera writes to that file while this activity
 * is in the background.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;

import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.Image;
import in.soldadex.cilory.model.json.ProductReview;
import in.soldadex.cilory.service.HttpService;
import in.soldadex.cilory.util.GeneralUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WriteReviewActivity extends BaseActivity {

    /**
     * Null until a photo is picked. It is passed as is to submitReview.
     */
    private String base64ImageString;
    /**
     * Path of the file the camera writes to. It is set in createImageFile before the camera
     * starts, read in onActivityResult and kept in the saved state.
     */
    private String currentPhotoPath;
    /**
     * Null until getCustomerProductReview succeeds. Stars are only built after that, so star taps
     * always find it set.
     */
    private ProductReview productReview;
    private int productId;

    /**
     * Request codes that tell the two pickers apart in onActivityResult.
     */
    private final int PICK_IMAGE_CAMERA = 1;
    private final int PICK_IMAGE_GALLERY = 2;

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
        return R.layout.activity_write_review;
    }

    /**
     * Rebuilds all five stars from scratch. Stars whose index is below rating are full, so rating
     * 3 fills indices 0, 1 and 2 and leaves 3 and 4 empty. Each star reports its index plus one,
     * giving ratings 1 to 5. Submit is enabled only for a non-zero rating.
     */
    private void buildRatingLayout(int rating) {
        LinearLayout ratingContainer = (LinearLayout) findViewById(R.id.reviewRatingLayout);
        ratingContainer.removeAllViews();

        for (int i = 0; i < 5; i++) {
            ImageView ratingItem = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 40dp to pixels for the current screen density and uses it for both sides,
            // giving square stars.
            params.height = params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            ratingItem.setLayoutParams(params);

            if (i < rating) {
                ratingItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
            } else {
                ratingItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_empty));
            }

            // A final copy is needed because the anonymous listener cannot capture the changing
            // loop variable.
            final int selectedRating = i + 1;

            ratingItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectRating(selectedRating);
                }
            });

            ratingContainer.addView(ratingItem);
        }

        // Disable Submit Rating button for zero rating
        Button submitRatingBtn = (Button) findViewById(R.id.submitRatingBtn);
        if (rating == 0) {
            submitRatingBtn.setEnabled(false);
        }
        else {
            submitRatingBtn.setEnabled(true);
        }
    }

    /**
     * Puts a timestamped temp file in the app's external pictures folder. createTempFile adds a
     * unique part to the name. The path is recorded as a side effect for onActivityResult.
     */
    private File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera writes the photo to currentPhotoPath through EXTRA_OUTPUT, so the result
        // intent's data is not used. The file is shown as a preview, then decoded, resized and
        // encoded. Any exception is printed and leaves base64ImageString as it was.
        if (requestCode == PICK_IMAGE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                ImageView selectedImage = (ImageView) findViewById(R.id.selectedImage);
                com.bumptech.glide.Glide.with(this)
                        .load(currentPhotoPath)
                        .into(selectedImage);

                try {
                    File imageFile = new File(currentPhotoPath);
                    Bitmap bitmapOrg = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(imageFile));
                    if (bitmapOrg != null) {
                        Log.d(getTagName(), "Pick from camera::>>> " + bitmapOrg.getWidth() + ", h=" + bitmapOrg.getHeight());

                        Bitmap resized = resize(bitmapOrg, 800, 600);
                        Log.d(getTagName(), "Pick from Gallery::>>> resized " + resized.getWidth() + ", h=" + resized.getHeight());

                        setBase64ImageString(resized);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == PICK_IMAGE_GALLERY && resultCode == Activity.RESULT_OK && data != null) {
            try {
                Uri fullPhotoUri = data.getData();
                Bitmap bitmapOrg = MediaStore.Images.Media.getBitmap(getContentResolver(), fullPhotoUri);
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 90, bao);
                byte[] ba = bao.toByteArray();

                String ba1 = Base64.encodeToString(ba, Base64.DEFAULT);
                Log.d(getTagName(), "Pick from Gallery::>>> " + bitmapOrg.getWidth() + ", h=" + bitmapOrg.getHeight());

                ImageView selectedImage = (ImageView) findViewById(R.id.selectedImage);
                com.bumptech.glide.Glide.with(this)
                        .load(ba)
                        .into(selectedImage);

                Bitmap resized = resize(bitmapOrg, 800, 600);
                Log.d(getTagName(), "Pick from Gallery::>>> resized " + resized.getWidth() + ", h=" + resized.getHeight());

                setBase64ImageString(resized);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the base setup sees them.
        setupAsChild = true;
        showMenuIcons = false;
        super.onCreate(savedInstanceState);

        // Restores the path so a camera result that arrives after the activity was recreated can
        // still find the file.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        }

        // Defaults to 1 if the extra is missing.
        productId = getIntent().getIntExtra("PRODUCT_ID", 1);
        List<Image> productImages = (List<Image>) getIntent().getSerializableExtra("PRODUCT_IMAGES");
        String linkRewrite = getIntent().getStringExtra("LINK_REWRITE");

        // Setup product data
        ImageView productImageView = (ImageView) findViewById(R.id.productImage);
        // Uses the first product image, so the images extra must hold at least one image.
        com.bumptech.glide.Glide.with(this)
                .load(GeneralUtils.getImageUrl(productImages.get(0).getImageId(), "large_default", linkRewrite))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(productImageView);

        TextView productName = (TextView) findViewById(R.id.productName);
        productName.setText(getIntent().getStringExtra("PRODUCT_NAME"));


        startSmoothProgressBar();

        HttpService.getInstance().getCustomerProductReview(productId, new Callback<GenericResponse>() {
            @Override
            public void success(GenericResponse genericResponse, Response response) {
                stopAllProgressBars();

                // The form only becomes visible once the existing review has loaded.
                findViewById(R.id.contentView).setVisibility(View.VISIBLE);

                productReview = genericResponse.getReview();

                buildRatingLayout(productReview.getRating());

                EditText review = (EditText) findViewById(R.id.review);
                review.setText(productReview.getReview());

                EditText reviewTitle = (EditText) findViewById(R.id.reviewTitle);
                reviewTitle.setText(productReview.getTitle());

                // Only the first review image is shown.
                if (!productReview.getImages().isEmpty()) {
                    ImageView selectedImage = (ImageView) findViewById(R.id.selectedImage);
                    String imageUrl = "https://static.shop.example/reviewimg-" + productReview.getImages().get(0) +
                            "/" + linkRewrite + ".jpg";
                    com.bumptech.glide.Glide.with(WriteReviewActivity.this)
                            .load(imageUrl)
                            .into(selectedImage);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                stopAllProgressBars();
                handleRetrofitError(error);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The path is written before super so the saved state includes it.
        outState.putString("currentPhotoPath", currentPhotoPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Scales the image to fit inside the box while keeping its shape. For 3000x4000, the ratio
     * 0.75 is below 800/600, so it gives 450x600. For 4000x2000, the ratio 2 gives 800x400.
     * Smaller images are scaled up too, so 400x300 gives 800x600. If either bound is not positive,
     * the image is returned unchanged.
     */
    private static Bitmap resize(Bitmap realImage, int maxImageSize, int maxImageSizeH) {

        if (maxImageSizeH > 0 && maxImageSize > 0) {
            int width = realImage.getWidth();
            int height = realImage.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxImageSize / (float) maxImageSizeH;

            int finalWidth = maxImageSize;
            int finalHeight = maxImageSizeH;
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) ((float) maxImageSizeH * ratioBitmap);
            } else {
                finalHeight = (int) ((float) maxImageSize / ratioBitmap);
            }

            Bitmap scaledImage = Bitmap.createScaledBitmap(realImage, finalWidth, finalHeight, true);
            return scaledImage;
        }

        return realImage;
    }

    private void selectRating(int rating) {
        Log.d(getLocalClassName(), "selectRating: index/rating: " + rating);

        // Tapping the current rating clears it to 0 locally, with no request, and shows
        // ratingError. Submit is then disabled.
        if (rating == productReview.getRating()) {
            findViewById(R.id.ratingPosted).setVisibility(View.GONE);
            findViewById(R.id.ratingError).setVisibility(View.VISIBLE);
            productReview.setRating(0);
            buildRatingLayout(0);
        }
        else {
            // The rating is updated in memory before the request, and put back if the request
            // fails, so it matches the stars shown.
            final int storedRating = productReview.getRating();
            productReview.setRating(rating);
            findViewById(R.id.ratingPosted).setVisibility(View.GONE);
            showProgressHUD(false);

            final int selectedRating = rating;
            HttpService.getInstance().submitProductRating(productId, selectedRating, new Callback<GenericResponse>() {
                @Override
                public void success(GenericResponse genericResponse, Response response) {
                    hideProgressHUD();
                    findViewById(R.id.ratingPosted).setVisibility(View.VISIBLE);
                    findViewById(R.id.ratingError).setVisibility(View.GONE);
                    // Stars are redrawn only after success. On failure the old stars stay and the
                    // stored rating is restored.
                    buildRatingLayout(selectedRating);
                }

                @Override
                public void failure(RetrofitError error) {
                    productReview.setRating(storedRating);
                    hideProgressHUD();
                    handleRetrofitError(error);
                }
            });
        }
    }

    /**
     * JPEG at quality 80 with a data URL prefix. Base64.DEFAULT wraps its output with line breaks.
     */
    private void setBase64ImageString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] byteArrayImage = baos.toByteArray();
        base64ImageString = "data:image/jpeg;base64,";
        base64ImageString += Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    /**
     * Takes a View so it can serve as a click handler. Choice 0 starts the camera and choice 1 the
     * gallery.
     */
    public void selectPicker(View view) {

        CharSequence options[] = new CharSequence[] {"Take Photo", "Choose From Gallery"};
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Select Option");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    dialog.dismiss();

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // A FileProvider content URI lets the camera app write into this app's
                            // file. If no file could be created, no camera is started.
                            Uri photoURI = FileProvider.getUriForFile(WriteReviewActivity.this,
                                    "com.cilory.app.fileprovider",
                                    photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            startActivityForResult(takePictureIntent, PICK_IMAGE_CAMERA);
                        }
                    }
                }

                if (which == 1) {
                    dialog.dismiss();

                    Intent photoPicker = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPicker, PICK_IMAGE_GALLERY);
                }
            }
        });

        builder.show();
    }

    /**
     * Sends the current text, title and base64ImageString. The rating is not sent here;
     * selectRating posts it. If the response lists errors, only the first is shown; otherwise a
     * thank-you message appears.
     */
    public void submitReview(View view) {
        EditText review = (EditText) findViewById(R.id.review);
        EditText reviewTitle = (EditText) findViewById(R.id.reviewTitle);

        showProgressHUD(false);
        HttpService.getInstance().submitProductReview(productId,
                review.getText().toString(),
                reviewTitle.getText().toString(),
                base64ImageString,
                new Callback<GenericResponse>() {
                    @Override
                    public void success(GenericResponse genericResponse, Response response) {
                        hideProgressHUD();

                        if (!genericResponse.getErrors().isEmpty()) {
                            Snackbar.make(findViewById(android.R.id.content), genericResponse.getErrors().get(0),
                                    Snackbar.LENGTH_SHORT).show();
                        }
                        else {
                            Snackbar.make(findViewById(android.R.id.content), "Thanks! Your review has been submitted",
                                    Snackbar.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        hideProgressHUD();
                        handleRetrofitError(error);
                    }
                });
    }
}

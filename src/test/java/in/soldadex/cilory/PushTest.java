/*
 * Tests, under Robolectric, how the Firebase messaging service handles a new token and incoming
 * data messages. A token is reported to the fake storefront with the device's details and gets a
 * client id after login. A message becomes one notification whose style depends on whether a
 * picture URL is given. Tapping it always opens HomePagerActivity, with a deep link only for some
 * screen codes. The push helper builds the message from key/value pairs, clears earlier
 * notifications, delivers it to a fresh service and requires exactly one notification, so tests
 * can call it several times in a row.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import in.soldadex.cilory.fcm.MyFirebaseMessagingService;
import in.soldadex.cilory.service.HttpService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications: the token's registration with the storefront and the messages' notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void boot() {
        AppHost.boot();
    }

    /**
     * Builds and creates a new service instance on each call, so no state carries over between
     * messages.
     */
    private static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private static Notification push(String... data) {
        Bundle bundle = new Bundle();
        // Arguments are read as key, value pairs: push("message", "m", "scr", "4") gives two
        // entries, and an odd count throws at data[i + 1].
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without this, notifications from earlier push calls in the same test would remain and
        // the size check of one would fail.
        manager.cancelAll();
        service().onMessageReceived(new RemoteMessage(bundle));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static Intent tap(Notification n) {
        // Reads the Intent saved inside the notification's PendingIntent, which is what a tap
        // would send.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void aNewTokenIsRegisteredAndLinkedToTheCustomerAfterLogin() {
        HttpService.getInstance().setContext(null); // the process started for the token: no screen has run
        // The nanoTime suffix keeps each run's token distinct, so the devices map lookup finds
        // this registration.
        String token = "tok-" + System.nanoTime();
        service().onNewToken(token);
        AppHost.settle();
        Map<String, String> device = AppHost.storefront().devices().get(token);
        assertEquals("Cilory", device.get("appname"));
        assertEquals("3.1.8-118", device.get("appversion"));
        // The reported device id must match the one kept in shared preferences under "deviceId".
        assertEquals(HttpService.getInstance().getSharedPreferences().getString("deviceId", null), device.get("deviceuid"));
        assertEquals(Build.MANUFACTURER + " - " + Build.MODEL, device.get("devicemodel"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), device.get("deviceversion"));
        // No client id is attached until a customer logs in.
        assertNull(device.get("clientid"));

        // Logging in updates the existing entry for the same token instead of creating a new one.
        AppHost.login("9123456780");
        assertEquals("customer-2", AppHost.storefront().devices().get(token).get("clientid"));
    }

    @Test
    public void aMessageShowsItsNotificationWithItsPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a small 40x20 image as WebP at quality 90 to serve as the notification picture.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP, 90, png);
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() for the URL.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers with the same image bytes and a length taken from the buffer.
        images.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/webp");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        try {
            Notification n = push("title", "Weekend sale", "message", "Shirts at half price", "scr", "1", "plist", "id_category=82&title=Shirts",
                    "url", "http://127.0.0.1:" + images.getAddress().getPort() + "/sale.jpg.webp");
            assertEquals("Weekend sale", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Shirts at half price", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
            assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        } finally {
            // Stopping in finally frees the server even when an assertion above fails.
            images.stop(0);
        }
        // Without a title or URL the title falls back to the app name and a big-text style is
        // used.
        Notification plain = push("message", "Your order has shipped", "scr", "4");
        assertEquals("Cilory", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.BigTextStyle.class.getName(), plain.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void aNotificationOpensItsScreenThroughHome() {
        // Each row is scr, id_product, plist and the expected data URI; null means no link. Screen
        // 1 needs a plist, screen 3 needs a nonzero id_product (103 gives a product link), and
        // screen 9 gives none.
        String[][] cases = {{"1", "0", "id_category=82&title=Shirts", "comcilory://list?id_category=82&title=Shirts"},
                {"2", "0", null, "comcilory://cart"}, {"4", "0", null, "comcilory://history"},
                {"1", "0", null, null}, {"3", "0", null, null}, {"9", "0", null, null}, {"3", "103", null, "comcilory://product?id_product=103"}};
        // Kept outside the loop so the last case, product 103, can be launched afterwards.
        Intent open = null;
        for (String[] c : cases) {
            open = tap(push("message", "m", "scr", c[0], "id_product", c[1], "plist", c[2]));
            assertEquals(HomePagerActivity.class.getName(), open.getComponent().getClassName());
            assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertEquals(c[3], open.getDataString());
            // The action is ACTION_VIEW only when there is a link to carry.
            assertEquals(c[3] == null ? null : Intent.ACTION_VIEW, open.getAction());
        }
        // the product's notification, tapped: home sends its link on to the product page
        Activity home = AppHost.launch(open);
        // The activity started next by home must be the product page for id 103.
        Activity product = AppHost.next(home);
        assertEquals(ProductDetailsActivity.class, product.getClass());
        assertEquals("Men Crew Neck T-Shirt", ((android.widget.TextView) product.findViewById(R.id.productName)).getText().toString());
    }
}

/*
 * Robolectric tests of the wallet screen, WalletDetailsActivity, and its three tabs. Each test
 * first sets up a customer, either with AppHost.login or with OrdersTest.signUp, and often gives
 * it a credit through refundToWallet. It then launches the screen and reaches each tab's view
 * through page(), which asks the WalletAdapter of the ViewPager for the tab's fragment. Clicks on
 * dialogs and buttons are followed by AppHost.settle() before their result is read. The assertions
 * compare what the screen shows with what AppHost.storefront() holds for the customer: wallet,
 * transfers and accounts.
 */
package in.soldadex.cilory;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import in.soldadex.cilory.adapters.WalletAdapter;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.service.HttpService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import storefront.Storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * Runs before every test, so each test begins from AppHost.boot().
     */
    @Before
    public void boot() {
        AppHost.boot();
    }

    @Test
    public void walletOpensFromTheDrawerAndTheLinkWithItsThreeTabs() {
        // This customer's wallet and the account "Ravi Kumar" are read back from the storefront
        // further down, so this mobile number must stay one the storefront already knows.
        AppHost.login("9123456780");
        // The wallet link opens the home screen, which goes on to start the wallet screen.
        // Robolectric's getNextStartedActivity removes that intent from the queue, so the drawer
        // check below sees only the drawer's own intent.
        Activity home = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.storefront.example/wallet")));
        assertEquals(WalletDetailsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        ListView drawer = home.findViewById(R.id.drawer_listview);
        // Row 4 of the drawer is the entry that must lead to the wallet screen. The drawer needs
        // at least five laid-out rows for getChildAt(4) to be non-null.
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        // The main looper's clock is moved on 300 ms before the started intent is read, so a start
        // that the drawer posts with a short delay is included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent fromDrawer = shadowOf(home).getNextStartedActivity();
        assertEquals(WalletDetailsActivity.class.getName(), fromDrawer.getComponent().getClassName());

        Activity wallet = AppHost.launch(fromDrawer);
        // The tab strip is the first child of R.id.tabs. Each tab holds its title in
        // android.R.id.text1, which tabText reads.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) wallet.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("Balance Details Accounts", tabText(tabs, 0) + " " + tabText(tabs, 1) + " " + tabText(tabs, 2));
        // The balance is the rupee sign followed by the stored integer, so a wallet of 250 must
        // show as "₹250".
        assertEquals("\u20b9" + AppHost.storefront().customer("9123456780").wallet, text(page(wallet, 0), R.id.walletBalanceTextView));
        assertEquals("Ravi Kumar", text(page(wallet, 2), R.id.accountName));
    }

    @Test
    public void balanceIsTransferredToTheChosenAccountWithTheOtp() {
        // A fresh customer gets a refund credit, and then a bank account through
        // updateCustomerWallet. settle() runs before the screen opens, so the account is already
        // listed on the Balance tab.
        String mobile = OrdersTest.signUp();
        int credit = refundToWallet();
        Storefront.Customer customer = AppHost.storefront().customer(mobile);
        HttpService.getInstance().updateCustomerWallet(0, false, true, "Test Buyer", "123456789012", "State Bank", "SBIN0001234", "Delhi",
                OrdersTest.<GenericResponse>result());
        AppHost.settle();

        WalletDetailsActivity wallet = (WalletDetailsActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), WalletDetailsActivity.class));
        // A second wallet screen is opened before the transfer; its stale Balance tab is used at
        // the end of this test.
        Activity earlier = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), WalletDetailsActivity.class));
        View balance = page(wallet, 0);
        assertEquals("\u20b9" + credit, text(balance, R.id.walletBalanceTextView));
        ViewGroup accounts = balance.findViewById(R.id.walletAccountsLayout);
        // Each account row reads "holder, number, bank", built from the values passed to
        // updateCustomerWallet above.
        assertEquals("Test Buyer, 123456789012, State Bank", ((TextView) accounts.getChildAt(0)).getText().toString());
        // The transfer button opens an AlertDialog. Its first positive click asks for an OTP,
        // which turns the OTP field visible and the button into "Confirm".
        balance.findViewById(R.id.initiateBankTransferBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        EditText otp = dialog.findViewById(R.id.otp);
        assertEquals(View.VISIBLE, otp.getVisibility());
        assertEquals("Confirm", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // A wrong OTP gives a toast and leaves the stored wallet at the full credit.
        otp.setText("0000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("Invalid OTP. Please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(credit, customer.wallet);

        // lastOtp returns the code the storefront last issued for this mobile, so the third
        // positive click succeeds.
        otp.setText(AppHost.storefront().lastOtp(mobile));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().startsWith("Transfer has been initiated."));
        // Exactly one transfer is recorded, its amount is the whole credit, and the wallet drops
        // to 0.
        assertEquals(1, customer.transfers.size());
        assertEquals(credit, customer.transfers.get(0).amount);
        assertEquals(0, customer.wallet);

        // The positive click after the success message leads the Balance tab to show ₹0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("\u20b90", text(balance, R.id.walletBalanceTextView));
        ViewGroup rows = page(wallet, 1).findViewById(R.id.walletTransactionsLayout);
        // The Details tab lists the newest entry first: the transfer as "- ₹credit" in row 0, then
        // the refund credit in row 1.
        assertEquals(2, rows.getChildCount());
        assertEquals("- \u20b9" + credit, text(rows.getChildAt(0), R.id.transactionAount));
        assertEquals("\u20b9" + credit, text(rows.getChildAt(1), R.id.transactionAount));
        assertTrue(text(rows.getChildAt(1), R.id.transactionDescription).startsWith("Refund for cancelled order #"));

        // a screen opened before the transfer still offers one: the shop refuses to send an OTP
        page(earlier, 0).findViewById(R.id.initiateBankTransferBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // With the balance already 0, the request for an OTP is refused. The button stays
        // "Continue" and the OTP field stays hidden, so no second transfer can be confirmed.
        assertEquals("Your wallet has no balance to transfer", ShadowToast.getTextOfLatestToast());
        assertEquals("Continue", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.otp).getVisibility());
    }

    @Test
    public void turningTheWalletWhileItReloadsAfterATransferKeepsTheAppRunning() {
        String mobile = OrdersTest.signUp();
        refundToWallet();
        HttpService.getInstance().updateCustomerWallet(0, false, true, "Test Buyer", "123456789012", "State Bank", "SBIN0001234", "Delhi",
                OrdersTest.<GenericResponse>result());
        AppHost.settle();
        // The screen is built through an ActivityController, unlike AppHost.launch, so that
        // recreate() can be called on it later.
        ActivityController<WalletDetailsActivity> screen = Robolectric.buildActivity(WalletDetailsActivity.class).setup();
        AppHost.settle();
        page(screen.get(), 0).findViewById(R.id.initiateBankTransferBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        ((EditText) dialog.findViewById(R.id.otp)).setText(AppHost.storefront().lastOtp(mobile));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // No settle() follows this click. The recreate below therefore happens while the reload it
        // starts is still pending.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // turned while the wallet reloads: the screen is built again and fetches the wallet anew
        screen.recreate();
        AppHost.settle();
        // screen.get() returns the new instance after recreate. It must show ₹0, and the
        // storefront must still hold one transfer, not two.
        assertEquals("\u20b90", text(page(screen.get(), 0), R.id.walletBalanceTextView));
        assertEquals(1, AppHost.storefront().customer(mobile).transfers.size());
    }

    @Test
    public void aNewWalletShowsNoTransactions() {
        // No refund is made here, so the wallet has neither transactions nor accounts.
        OrdersTest.signUp();
        Activity wallet = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), WalletDetailsActivity.class));
        View details = page(wallet, 1);
        assertEquals(View.VISIBLE, details.findViewById(R.id.noWalletTransactions).getVisibility());
        assertEquals(0, ((ViewGroup) details.findViewById(R.id.walletTransactionsLayout)).getChildCount());
        // The transfer button stays hidden when there is nothing to transfer.
        assertEquals(View.GONE, page(wallet, 0).findViewById(R.id.initiateBankTransferBtn).getVisibility());
    }

    @Test
    public void accountsAreAddedAndEditedAndReachTheTransferList() {
        String mobile = OrdersTest.signUp();
        refundToWallet();
        Activity wallet = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), WalletDetailsActivity.class));
        View accounts = page(wallet, 2);
        // A credit alone is not enough: with no account saved, the transfer button is still
        // hidden.
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.noWalletAccounts).getVisibility());
        assertEquals(View.GONE, page(wallet, 0).findViewById(R.id.initiateBankTransferBtn).getVisibility());

        // The add button starts the account screen for a result; fill picks up that intent, so it
        // must be called right after the click.
        accounts.findViewById(R.id.addAccountBtn).performClick();
        Activity add = fill(wallet, "Test Buyer", "98765432101", "Axis Bank", "UTIB0000001", "Pune");
        // The city typed into the form is what the storefront stores for the first account.
        assertEquals("Pune", AppHost.storefront().customer(mobile).accounts.get(0).city);
        assertEquals("Test Buyer", text(accounts, R.id.accountName));
        assertEquals("Axis Bank, Pune", text(accounts, R.id.accountBankAndCity));
        assertEquals(View.GONE, accounts.findViewById(R.id.noWalletAccounts).getVisibility());
        // the Balance tab offers the new account for a transfer at once
        View balance = page(wallet, 0);
        assertEquals(View.VISIBLE, balance.findViewById(R.id.initiateBankTransferBtn).getVisibility());
        assertEquals(1, ((ViewGroup) balance.findViewById(R.id.walletAccountsLayout)).getChildCount());

        // Editing passes null for name, number and bank, so those fields keep their values. The
        // IFSC "bad" makes fill go through the snackbar error and retry with a valid code.
        accounts.findViewById(R.id.updateAccountButton).performClick();
        fill(wallet, null, null, null, "bad", "Mumbai");
        // Still one account after saving: the edit replaced the account rather than adding one,
        // and only one row is shown.
        assertEquals(1, AppHost.storefront().customer(mobile).accounts.size());
        assertEquals("Axis Bank, Mumbai", text(accounts, R.id.accountBankAndCity));
        assertEquals(1, ((ViewGroup) accounts.findViewById(R.id.walletAccountsLayout)).getChildCount());
    }

    /** Follows the add/edit screen the Accounts tab started, types (null keeps a field), saves and hands the result back. */
    private static Activity fill(Activity wallet, String name, String number, String bank, String ifsc, String city) {
        // getNextStartedActivityForResult takes the latest intent started for a result from the
        // queue, so it returns null if no such start happened.
        Intent started = shadowOf(wallet).getNextStartedActivityForResult().intent;
        Activity add = AppHost.launch(started);
        // values[i] is typed into the field ids[i]; a null value leaves that field as the screen
        // filled it.
        String[] values = {name, number, bank, ifsc, city};
        int[] ids = {R.id.accountHolderName, R.id.bankAccountNumber, R.id.bankName, R.id.bankIfscCode, R.id.bankCity};
        for (int i = 0; i < ids.length; i++) if (values[i] != null) ((EditText) add.findViewById(ids[i])).setText(values[i]);
        add.findViewById(R.id.saveAccountBtn).performClick();
        AppHost.settle();
        // Only the IFSC "bad" takes this branch. It expects the validation snackbar, then types
        // "UTIB0000002" and saves again.
        if ("bad".equals(ifsc)) {
            assertEquals("Please enter a valid IFSC code", snackbar(add));
            ((EditText) add.findViewById(R.id.bankIfscCode)).setText("UTIB0000002");
            add.findViewById(R.id.saveAccountBtn).performClick();
            AppHost.settle();
        }
        // A successful save must finish the add screen; otherwise this assertion fails the test.
        assertTrue(add.isFinishing());
        // receiveResult hands the add screen's result code to the wallet screen's
        // onActivityResult, with null as the data intent; settle then lets the wallet act on it.
        shadowOf(wallet).receiveResult(started, shadowOf(add).getResultCode(), null);
        AppHost.settle();
        return add;
    }

    /** A prepaid order of one's own cancelled with the refund to the wallet; returns the credit. */
    private static int refundToWallet() {
        int id = OrdersTest.placePrepaidOrder(113);
        OrdersTest.cancel(id, "wallet");
        // The credit equals the order's totalPaid, so the whole amount paid goes back to the
        // wallet.
        return AppHost.storefront().order(id).totalPaid;
    }

    private static View page(Activity wallet, int position) {
        ViewPager pager = wallet.findViewById(R.id.walletDetailsPager);
        // The positions follow the tab order checked in the first test: 0 is Balance, 1 is
        // Details, 2 is Accounts.
        Fragment fragment = ((WalletAdapter) pager.getAdapter()).getFragment(position);
        return fragment.getView();
    }

    private static String tabText(ViewGroup strip, int i) {
        return ((TextView) strip.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
    }

    private static String snackbar(Activity activity) {
        // The search starts from the window's root view, so the snackbar text is found wherever
        // the snackbar was attached.
        return ((TextView) activity.findViewById(android.R.id.content).getRootView()
                .findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

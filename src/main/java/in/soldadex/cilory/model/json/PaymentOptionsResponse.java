/*
 * Carries payment data as Gson reads it: cash-on-delivery availability and fee, express details,
 * two payment option lists, saved cards and a Razorpay order. No field is annotated, so every JSON
 * key must match a field name exactly, including isCODAvailable and razorpaypaymentOptions. The
 * three lists start empty, so missing keys give empty lists, while razorpayOrder and the strings
 * stay null.
 */
package in.soldadex.cilory.model.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PaymentOptionsResponse implements Serializable {
    /**
     * codFee and expressFee are ints that read 0 when absent, which cannot be told apart from a
     * zero fee.
     */
    private int codFee;
    private boolean express;
    private String expressDate;
    private int expressFee;
    private String expressPincode;
    /**
     * The JSON key is the field name "isCODAvailable", although the getter is isCODAvailable() and
     * the setter is setCODAvailable; renaming the field changes the key.
     */
    private boolean isCODAvailable;
    private boolean newConf;
    /**
     * paymentOptions and razorpaypaymentOptions are separate lists of the same type; nothing here
     * merges them.
     */
    private List<PaymentOption> paymentOptions = new ArrayList();
    private String razorpayCb;
    private String razorpayCustomerId;
    /**
     * razorpayOrder has no default, so it is null whenever the key is absent and callers must
     * check for that.
     */
    private RazorpayOrder razorpayOrder;
    private List<SavedCard> razorpaySavedCards = new ArrayList();
    private List<PaymentOption> razorpaypaymentOptions = new ArrayList();
    private String warnMsg;

    public int getCodFee() {
        return this.codFee;
    }

    public String getExpressDate() {
        return this.expressDate;
    }

    public int getExpressFee() {
        return this.expressFee;
    }

    public String getExpressPincode() {
        return this.expressPincode;
    }

    public List<PaymentOption> getPaymentOptions() {
        return this.paymentOptions;
    }

    public String getRazorpayCb() {
        return this.razorpayCb;
    }

    public String getRazorpayCustomerId() {
        return this.razorpayCustomerId;
    }

    public RazorpayOrder getRazorpayOrder() {
        return this.razorpayOrder;
    }

    public List<SavedCard> getRazorpaySavedCards() {
        return this.razorpaySavedCards;
    }

    public List<PaymentOption> getRazorpaypaymentOptions() {
        return this.razorpaypaymentOptions;
    }

    public String getWarnMsg() {
        return this.warnMsg;
    }

    public boolean isCODAvailable() {
        return this.isCODAvailable;
    }

    public boolean isExpress() {
        return this.express;
    }

    public boolean isNewConf() {
        return this.newConf;
    }

    public void setCODAvailable(boolean isCODAvailable) {
        this.isCODAvailable = isCODAvailable;
    }

    public void setCodFee(int codFee) {
        this.codFee = codFee;
    }

    public void setExpress(boolean express) {
        this.express = express;
    }

    public void setExpressDate(String expressDate) {
        this.expressDate = expressDate;
    }

    public void setExpressFee(int expressFee) {
        this.expressFee = expressFee;
    }

    public void setExpressPincode(String expressPincode) {
        this.expressPincode = expressPincode;
    }

    public void setNewConf(boolean newConf) {
        this.newConf = newConf;
    }

    public void setPaymentOptions(List<PaymentOption> list) {
        this.paymentOptions = list;
    }

    public void setRazorpayCb(String razorpayCb) {
        this.razorpayCb = razorpayCb;
    }

    public void setRazorpayCustomerId(String razorpayCustomerId) {
        this.razorpayCustomerId = razorpayCustomerId;
    }

    public void setRazorpayOrder(RazorpayOrder razorpayOrder) {
        this.razorpayOrder = razorpayOrder;
    }

    public void setRazorpaySavedCards(List<SavedCard> list) {
        this.razorpaySavedCards = list;
    }

    public void setRazorpaypaymentOptions(List<PaymentOption> list) {
        this.razorpaypaymentOptions = list;
    }

    public void setWarnMsg(String warnMsg) {
        this.warnMsg = warnMsg;
    }
}

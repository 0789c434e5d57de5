package in.soldadex.cilory.service;

import in.soldadex.cilory.json.OrderReviewsResponse;
import in.soldadex.cilory.model.json.CartDetails;
import in.soldadex.cilory.model.json.CustomerAddresses;
import in.soldadex.cilory.model.json.CustomerOrders;
import in.soldadex.cilory.model.json.CustomerProfile;
import in.soldadex.cilory.model.json.DeliveryProbability;
import in.soldadex.cilory.model.json.ExpectedDeliveryDateResponse;
import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.HomePageData;
import in.soldadex.cilory.model.json.LoginStatus;
import in.soldadex.cilory.model.json.OrderDetails;
import in.soldadex.cilory.model.json.PaymentOptionsResponse;
import in.soldadex.cilory.model.json.PincodeResponse;
import in.soldadex.cilory.model.json.ProductCrossSellDetails;
import in.soldadex.cilory.model.json.ProductDetailResponse;
import in.soldadex.cilory.model.json.ProductListResponse;
import in.soldadex.cilory.model.json.ProductReviews;
import in.soldadex.cilory.model.json.RequestCartUpdate;
import in.soldadex.cilory.model.json.RequestOrderReturn;
import in.soldadex.cilory.model.json.SizeChart;
import in.soldadex.cilory.model.json.Suggestions;
import in.soldadex.cilory.model.json.Version;
import in.soldadex.cilory.model.json.VoucherResponse;
import in.soldadex.cilory.model.json.Wallet;
import in.soldadex.cilory.model.json.Wishlist;
import in.soldadex.cilory.model.xml.Prestashop;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit 1 service definition: every method is asynchronous, returns void and delivers its
 * result or error to the trailing Callback. Paths are relative to the endpoint the adapter is
 * built with.
 */
interface CiloryServices {
	/************************************************
	 * AUTHENTICATION SERVICES
	 ***********************************************/

	/**
	 * Soft-registers a customer by mobile number
	 * @param mobile
	 * @param handler
	 */
	@FormUrlEncoded
	@POST("/app/w/auth/soft")
	void softRegister(@Field("mobile")String mobile,
			Callback<GenericResponse> handler);

	/**
	 * This call is made to login a customer
	 * @param emailOrMobile
	 * @param password
	 * @param captcha
	 * @param otp
	 * @param otpLogin
	 * @param handler
	 */
	@FormUrlEncoded
	@POST("/app/w/auth/login")
	void loginNew(@Field("emailOrMobile")String emailOrMobile, @Field("passwd") String password, @Field("ucaptcha") String captcha,
	              @Field("otp")String otp, @Field("otpLogin")int otpLogin, Callback<GenericResponse> handler);

	/**
	 * This call is made to fetch the login status of a customer
	 * @param emailOrMobile
	 * @param sendOtp
	 * @param handler
	 */
	@FormUrlEncoded
	@POST("/app/w/auth/status")
	void loginStatus(@Field("emailOrMobile")String emailOrMobile, @Field("sendOtp")int sendOtp, Callback<LoginStatus> handler);

	/**
	 * This call is made to logout a customer from the server
	 * @param t unix timestamp
	 * @param handler
	 */
	@GET("/app/w/auth/logout")
	void logout(@Query("_") long t, Callback<GenericResponse> handler);

	/**
	 * This call is made to register a customer
	 * @param body
	 * @param handler
	 */
	@POST("/app/w/auth")
	void registerCustomerNew(@Body Map body, Callback<GenericResponse> handler);

	/**
	 * This call is made to create a forgot password token for a customer
	 * 
	 * @param emailOrMobile
	 * @param handler
	 */
	@FormUrlEncoded
	@POST("/app/w/auth/forgot-password")
	void forgotPassword(@Field("emailOrMobile") String emailOrMobile,
			Callback<GenericResponse> handler);

	/**
	 * This call is made to reset the password of a customer
	 * @param emailOrMobile
	 * @param password
	 * @param token
	 * @param handler
	 */
	@FormUrlEncoded
	@POST("/app/w/auth/reset-password")
	void resetPassword(@Field("emailOrMobile")String emailOrMobile, @Field("passwd")String password,
			@Field("token")String token, Callback<GenericResponse> handler);

	/**
	 * Sends the OTP for the forgot-password flow. The request is form-encoded, so both values
	 * travel as fields and not in the URL.
	 */
	@FormUrlEncoded
	@POST("/app/w/auth/verify-forgot-otp")
	void verifyForgotOtp(@Field("emailOrMobile")String emailOrMobile, @Field("otp")String otp,
	                      Callback<GenericResponse> handler);

	/**
	 * The "_" parameter takes a changing timestamp so every request URL differs and a cached
	 * captcha is not reused. The response body is read as a String.
	 */
	@GET("/app/w/auth/captcha")
	void getCaptcha(@Query("_") long timestamp, Callback<String> handler);

	/**
	 * Sends email, mobile, password and Facebook id as form fields in one request. A null field is
	 * left out of the form body.
	 */
	@FormUrlEncoded
	@POST("/app/w/auth/migrate")
	void migrate(@Field("email")String email, @Field("mobile")String mobile, @Field("passwd")String passwd,
			@Field("fbid")String fbid, Callback<GenericResponse> handler);

	/**
	 * This is the auth-side mobile check and posts to /app/w/auth/verify-mobile. The profile-side
	 * verifyMobile uses a different path and also sends passwd.
	 */
	@FormUrlEncoded
	@POST("/app/w/auth/verify-mobile")
	void verifyMobileAuth(@Field("otp")String otp, @Field("mobile")String mobile, Callback<GenericResponse> handler);

	/************************************************
	 * FACEBOOK AUTHENTICATION SERVICES
	 ***********************************************/

	/**
	 * This call is made to login using facebook
	 * 
	 * @param fbId
	 * @param name
	 * @param email
	 * @param gender
	 * @param handler
	 */
	@FormUrlEncoded
	@POST("/auth/fblogin")
	void facebookLogin(@Field("id") String fbId, @Field("name") String name,
			@Field("email") String email, @Field("gender") String gender,
			Callback<GenericResponse> handler);

	/************************************************
	 * CUSTOMER SERVICES
	 ***********************************************/

	/**
	 * This call is made to get the customer's profile
	 * @param t unix timestamp
	 * @param handler
	 */
	@GET("/app/w/profile")
	void getCustomerProfile(@Query("_") long t, Callback<CustomerProfile> handler);

	/**
	 * This call is made to update the customer's profile
	 * @param profile
	 * @param handler
	 */
	@POST("/app/w/profile")
	void updateCustomer(@Body CustomerProfile profile, Callback<GenericResponse> handler);

	/**
	 * This call is made to get addresses of a customer
	 * @param p_id_address
	 * @param handler
	 */
	@GET("/app/w/addresses")
	void getAllAddressesOfCustomer(@Query("id_address") int p_id_address, Callback<CustomerAddresses> handler);

	/**
	 * This call is made to add, update or delete an address
	 * @param body
	 * @param handler
	 */
	@POST("/app/w/addresses")
	void addUpdateDeleteAddress(@Body Map body, Callback<GenericResponse> handler);

	/**
	 * This call is made to change the customer password
	 * @param oldPassword
	 * @param passwd
	 * @param confirmation
	 * @param handler
	 */
	@FormUrlEncoded
	@POST("/app/w/change-password")
	void changePassword(@Field("old_passwd") String oldPassword, @Field("passwd") String passwd,
			@Field("confirmation") String confirmation,
			Callback<GenericResponse> handler);

	/**
	 * This call is made to change the customer's mobile
	 * @param mobile
	 * @param handler
	 */
	@FormUrlEncoded
	@POST("/app/w/change-mobile")
	void changeMobile(@Field("mobile") String mobile,
			Callback<GenericResponse> handler);

	/**
	 * This call is made to verify the customer's mobile
	 * @param mobile
	 * @param otp
	 * @param passwd
	 * @param handler
	 */
	@FormUrlEncoded
	@POST("/app/w/verify-mobile")
	void verifyMobile(@Field("mobile") String mobile, @Field("otp") String otp, @Field("passwd") String passwd,
			Callback<GenericResponse> handler);

	/************************************************
	 * OFFLINE SERVICES
	 ***********************************************/

	/**
	 * This call is made to fetch the categories from prestashop db in xml
	 * format
	 * @param handler
	 */
	@GET("/api/categories"
			+ "?display=[id,name,id_parent,position]"
			+ "&filter[show_on_mobile]=1"
			+ "&filter[active]=1"
			+ "&sort=[name_ASC]"
			+ "&ws_key=YOUR_PRESTASHOP_WS_KEY")
	void getAllCategories(Callback<Prestashop> handler);

	/************************************************
	 * CONFIGURATIONS SERVICES
	 ***********************************************/

	@GET("/app/w/configs")
	void getConfigurations(@Query("name")String name,
	                       Callback<Map<String, String>> handler);

	/**
	 * The fixed type=1 is sent on every call, and cv is added as a second query parameter after
	 * it.
	 */
	@GET("/app/w/check-app-version?type=1")
	void checkVersion(@Query("cv") int cv,
	                       Callback<Version> handler);

	/************************************************
	 * PAYMENT SERVICES
	 ***********************************************/

	@GET("/app/w/payment-options?mixpay=1")
	void getPaymentOptions(@Query("_") long t, Callback<PaymentOptionsResponse> handler);

	/**
	 * Removes a stored card by its token together with the payment customer id it belongs to.
	 */
	@FormUrlEncoded
	@POST("/app/w/payment-remove-card")
	void removeSavedCard(@Field("token")String token,
	                     @Field("razorpayCustomerId")String razorpayCustomerId, Callback<GenericResponse> handler);

	/************************************************
	 * PINCODE SERVICES
	 ***********************************************/

	@GET("/app/w/pincode-details")
	void getCityByPincode(@Query("pincode") String pincode, Callback<PincodeResponse> handler);

	/**
	 * oosp is sent as the literal text "true" or "false".
	 */
	@GET("/app/w/edd")
	void getExpectedDeliveryDateByPincode(@Query("pincode") String pincode, @Query("oosp") boolean oosp,
	                                      Callback<ExpectedDeliveryDateResponse> handler);

	/************************************************
	 * HOMEPAGE SERVICES
	 ***********************************************/

	/**
	 * This call is made to get the homepage data
	 * 
	 * @param handler
	 */
	@GET("/app/m/home")
	void getHomePageData(Callback<HomePageData> handler);

	/************************************************
	 * PRODUCT SERVICES
	 ***********************************************/

	@GET("/app/w/product-details")
	void getProductDetails(@Query("id_product") int id_product, Callback<ProductDetailResponse> handler);

	/**
	 * This call and the next two share the ProductCrossSellDetails response type and differ only
	 * in path.
	 */
	@GET("/app/w/similar")
	void getSimilarProducts(@Query("id_product") int id_product, Callback<ProductCrossSellDetails> handler);

	@GET("/app/w/similar-color")
	void getSimilarColorProducts(@Query("id_product") int id_product, Callback<ProductCrossSellDetails> handler);

	@GET("/app/w/accessories")
	void getAccessories(@Query("id_product") int id_product, Callback<ProductCrossSellDetails> handler);

	/**
	 * details is an int flag here, while getCart takes a boolean for the same parameter name.
	 */
	@GET("/app/w/wishlist")
	void getWishlistProducts(@Query("details") int details, Callback<Wishlist> handler);

	/**
	 * The Map is serialized as the JSON request body by the adapter's converter. Its keys decide
	 * whether an item is added or removed.
	 */
	@POST("/app/w/wishlist")
	void addRemoveFromWishList(@Body Map body, Callback<GenericResponse> handler);

	/**
	 * The term goes in as the q query parameter and is URL-encoded by Retrofit.
	 */
	@GET("/app/w/suggestions")
	void searchProductsByText(@Query("q") String term, Callback<Suggestions> handler);

	/**
	 * The url path value is inserted without encoding, so it may carry its own slashes and query
	 * string. The caller must pass a relative path that is already URL-encoded.
	 */
	@GET("/{url}")
	void getProductsByCategoryId(@Path(value="url", encode=false) String url, Callback<ProductListResponse> handler);

	/**
	 * p is the page number. The list page size on the client is PRODUCT_LIST_PAGESIZE in
	 * AppConstants.
	 */
	@GET("/app/w/search")
	void getSearchResults(@Query("q") String term, @Query("type") String type, @Query("value") String value,
	                      @Query("p") int page, Callback<ProductListResponse> handler);

	/**
	 * Both values are sent as form fields. The rating range is not checked here.
	 */
	@FormUrlEncoded
	@POST("/app/w/submit-rating")
	void submitProductRating(@Field ("id_product")int id_product, @Field("rating")int rating,
	                         Callback<GenericResponse> handler);

	/**
	 * The reviewImage field carries the images as a single String value.
	 */
	@FormUrlEncoded
	@POST("/app/w/submit-review")
	void submitProductReview(@Field ("id_product")int id_product, @Field("review")String review,
	                         @Field("title")String title, @Field("reviewImage")String images,
	                         Callback<GenericResponse> handler);

	/**
	 * p selects the page of results.
	 */
	@GET("/app/w/order-reviews")
	void getOrdersReviews(@Query("p")int page, Callback<OrderReviewsResponse> handler);

	/**
	 * Same paging parameter p as the other list calls.
	 */
	@GET("/app/w/product-reviews")
	void getProductReviews(@Query("id_product") int id_product, @Query("p")int page, Callback<ProductReviews> handler);

	/**
	 * The answer comes back in a GenericResponse, not in a dedicated review type.
	 */
	@GET("/app/w/customer-product-review")
	void getCustomerProductReview(@Query("id_product") int id_product, Callback<GenericResponse> handler);

	/**
	 * The path uses camel case (sizeChart), unlike the hyphenated paths elsewhere. It must match
	 * the server exactly.
	 */
	@GET("/app/w/sizeChart")
	void getSizeChart(@Query("id_product") int id_product, Callback<SizeChart> handler);

	/************************************************
	 * CART SERVICES
	 ***********************************************/

	@FormUrlEncoded
	@POST("/mobile/applyvoucher.php")
	void applyVoucher(@Field("voucher_code")String code, @Field("id_cart")int cartId,
	                  @Field("action")String action, Callback<VoucherResponse> handler);

	/**
	 * The boolean is sent as the text "true" or "false".
	 */
	@GET("/app/w/cart")
	void getCart(@Query("details")boolean details, Callback<CartDetails> handler);

	/**
	 * Both the GET and the POST on /app/w/cart return CartDetails, so a caller can refresh its
	 * cart from either response.
	 */
	@POST("/app/w/cart")
	void updateCart(@Body RequestCartUpdate requestCartUpdate, Callback<CartDetails> handler);

	/************************************************
	 * ORDER SERVICES
	 ***********************************************/

	@GET("/app/w/orders")
	void getAllOrdersOfCustomer(@Query("p")int p, Callback<CustomerOrders> handler);

	/**
	 * Fetches one order by its id.
	 */
	@GET("/app/w/order-details")
	void getOrderDetails(@Query("id_order")int p_id_order, Callback<OrderDetails> handler);

	/**
	 * return_option is sent as a form field next to the order id.
	 */
	@FormUrlEncoded
	@POST("/app/w/cancel-order")
	void cancelOrder(@Field("id_order")int id_order,@Field("return_option")String return_option,
			Callback<GenericResponse> handler);

	/**
	 * The whole RequestOrderReturn object is serialized as the JSON body.
	 */
	@POST("/app/w/request-order-return")
	void requestReturnForItemsInOrder(@Body RequestOrderReturn requestOrderReturn, Callback<GenericResponse> handler);

	/**
	 * The fixed app=1 parameter is always sent, with the id query appended after it.
	 */
	@GET("/app/w/order-dp?app=1")
	void getOrderDeliveryProbability(@Query("id") int id, Callback<DeliveryProbability> handler);

	/************************************************
	 * WALLET SERVICES
	 ***********************************************/

	@GET("/app/w/wallet")
	void getCustomerWallet(@Query("id_account") int p_id_account,
						   @Query("details") int p_details,
						   Callback<Wallet> handler);

	/**
	 * Same path as getCustomerWallet, but it POSTs a JSON map body.
	 */
	@POST("/app/w/wallet")
	void updateCustomerWallet(@Body Map body, Callback<GenericResponse> handler);

	/**
	 * Confirms a wallet transfer for the given account with the OTP.
	 */
	@FormUrlEncoded
	@POST("/app/w/verify-transfer-otp")
	void verifyTransferOTP(@Field("id_account")int id_account, @Field("otp") String otp,
			Callback<GenericResponse> handler);


	/************************************************
	 * FCM SERVICES
	 ***********************************************/
	@GET("/app/w/fcm/android/register")
	void registerDevice(@Query("appname") String appname, @Query("appversion") String appversion,
	                    @Query("deviceuid") String deviceuid, @Query("devicetoken") String devicetoken,
	                    @Query("devicemodel") String devicemodel, @Query("deviceversion") String deviceversion,
	                    @Query("timestamp") long timestamp,
	                    Callback<Response> handler);

	/**
	 * The timestamp is passed explicitly. Callback<Response> hands back the raw HTTP response
	 * without conversion.
	 */
	@GET("/app/w/fcm/android/update")
	void updateDeviceWithClientId(@Query("devicetoken") String devicetoken, @Query("clientid") String clientid,
	                           @Query("timestamp") long timestamp,
	                           Callback<Response> handler);

	/************************************************
	 * REFERRAL SERVICES
	 ***********************************************/
	@GET("/app/w/customer-referral-url")
	void getReferralUrl(Callback<GenericResponse> handler);

}

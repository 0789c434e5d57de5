/*
 * Lists a user's orders in MyOrdersActivity as cards followed by a single footer row with a
 * load-more button. The footer sits at position orders.size(), so with no orders the list shows
 * only the footer. The footer's button is hidden when the activity reports no more orders;
 * otherwise it forwards taps to the OnLoadMoreClickListener the caller sets. Each card shows the
 * order number, rounded total with item count, placement date, state with a state-specific date, a
 * colored header and a row of product images, and opens OrderDetailsActivity with the order when
 * tapped.
 */
package in.soldadex.cilory.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.soldadex.cilory.MyOrdersActivity;
import in.soldadex.cilory.OrderDetailsActivity;
import in.soldadex.cilory.R;
import in.soldadex.cilory.model.json.Order;

import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Footer view type; order cards use the default type 0 from super.
     */
    private static final int FOOTER_VIEW = 1;
    private OnLoadMoreClickListener onLoadMoreClickListener;
    private final MyOrdersActivity myOrdersActivity;
    /**
     * Starts empty so counting works before setOrders is called.
     */
    private List<Order> orders = new ArrayList<>();

    public OrderListAdapter(final MyOrdersActivity myOrdersActivity) {
        this.myOrdersActivity = myOrdersActivity;
    }

    @Override
    public int getItemCount() {
        // Plus one for the footer.
        return orders.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the footer.
        return (position == orders.size()) ? FOOTER_VIEW : super.getItemViewType(position);
    }

    /**
     * Returns the same list the adapter reads, not a copy.
     */
    public List<Order> getOrders() {
        return orders;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == FOOTER_VIEW) {
            FooterViewHolder viewHolder = (FooterViewHolder) holder;
            // Checked on every bind, so the footer follows the activity's state whenever it is
            // rebound.
            if (myOrdersActivity.isNoMoreOrders()) {
                viewHolder.loadMoreOrdersBtn.setVisibility(View.GONE);
            } else {
                viewHolder.loadMoreOrdersBtn.setVisibility(View.VISIBLE);
                viewHolder.loadMoreOrdersBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("OrderListAdapter", "Load orders button clicked");

                        // With no listener set, a tap is only logged.
                        if (onLoadMoreClickListener != null)
                            onLoadMoreClickListener.onClick();
                    }
                });
            }
        } else {
            // Positions before orders.size() map straight to orders.
            final Order order = orders.get(position);
            final OrderViewHolder viewHolder = (OrderViewHolder) holder;

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(viewHolder.itemView.getContext(), OrderDetailsActivity.class);
                    // The whole Order goes in as an intent extra, so Order must be a type
                    // Intent.putExtra accepts.
                    intent.putExtra("ORDER", order);
                    viewHolder.itemView.getContext().startActivity(intent);
                }
            });

            viewHolder.orderNumberTextView.setText("Order No. " + order.getId());
            // The total is rounded to a whole number, e.g. 249.6 becomes 250, and the item word is
            // singular only for exactly one product, giving "250 / 3 items" after the currency
            // sign.
            viewHolder.orderTotalTextView.setText("\u20b9" + Math.round(order.getTotalPaid()) + " / " + order.getNbProducts() + ((order.getNbProducts() == 1) ? " item" : " items"));
            viewHolder.orderDateTextView.setText("Placed on " + order.getDate());
            try {
                // The state is uppercased and then compared ignoring case; both spellings of
                // cancelled show the modified date.
                String state = order.getOrderState().toUpperCase();
                viewHolder.orderStateTextView.setText(state);
                viewHolder.orderStateTextView.setVisibility(View.VISIBLE);
                if ("CANCELED".equalsIgnoreCase(state) || "CANCELLED".equalsIgnoreCase(state)) {
                    viewHolder.extraDateText.setText("Cancelled on");
                    viewHolder.extraDate.setText(order.getModifiedOn());
                    viewHolder.extraDateText.setVisibility(View.VISIBLE);
                    viewHolder.extraDate.setVisibility(View.VISIBLE);
                } else if ("SHIPPED".equalsIgnoreCase(state)) {
                    viewHolder.extraDateText.setText("Shipped on");
                    viewHolder.extraDate.setText(order.getShippedOn());
                    viewHolder.extraDateText.setVisibility(View.VISIBLE);
                    viewHolder.extraDate.setVisibility(View.VISIBLE);
                } else if ("DELIVERED".equalsIgnoreCase(state)) {
                    viewHolder.extraDateText.setText("Delivered on");
                    viewHolder.extraDate.setText(order.getDeliveredOn());
                    viewHolder.extraDateText.setVisibility(View.VISIBLE);
                    viewHolder.extraDate.setVisibility(View.VISIBLE);
                } else {
                    // Other states hide the extra date, which also clears what a recycled holder
                    // showed before.
                    viewHolder.extraDateText.setVisibility(View.GONE);
                    viewHolder.extraDate.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Holders are recycled, so the label hidden here is shown again by the next
                // order with a state, and the dates of a recycled order are hidden too.
                viewHolder.orderStateTextView.setVisibility(View.INVISIBLE);
                viewHolder.extraDateText.setVisibility(View.GONE);
                viewHolder.extraDate.setVisibility(View.GONE);
            }
            // With no color given, the card header gets the layout's plain background back, in
            // case the holder is recycled from a colored order.
            if (!TextUtils.isEmpty(order.getColor())) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(Color.parseColor(order.getColor()));
                viewHolder.cardOrderHeader.setBackground(drawable);
            } else {
                viewHolder.cardOrderHeader.setBackgroundResource(R.color.divider);
            }
            // Add product images
            viewHolder.productImagesLayout.removeAllViews();
            // The row was emptied just above, so a recycled card doesn't keep the previous order's
            // images.
            List<Integer> productImages = order.getProductImages();
            for (Integer productImage : productImages) {
                // Inflated with no parent, so the layout's own params are dropped and set here
                // instead: 300 x 400 px, with 10 px top and right margins.
                LinearLayout productImageLayout = (LinearLayout) LayoutInflater.
                        from(viewHolder.itemView.getContext()).
                        inflate(R.layout.layout_order_product_image, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 10, 10, 0);
                params.width = 300;
                params.height = 400;
                productImageLayout.setLayoutParams(params);
                ImageView imageView = productImageLayout.findViewById(R.id.productImage);
                // Each product image id is placed into a fixed URL pattern.
                String imageUrl = "https://static.shop.example/" + productImage + "-large_default/xyz.jpg.webp";
                Glide.with(myOrdersActivity).load(imageUrl).into(imageView);
                viewHolder.productImagesLayout.addView(productImageLayout);
            }
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both rows are inflated without a parent, so their width and margins come only from the
        // params set here: the footer gets 10 px above and 20 px below, cards 10 px above.
        if (viewType == FOOTER_VIEW) {
            View footerView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.footer_order_list, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 10, 0, 20);
            footerView.setLayoutParams(layoutParams);
            return new FooterViewHolder(footerView);
        } else {
            View orderView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.card_order_new, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 10, 0, 0);
            orderView.setLayoutParams(layoutParams);
            return new OrderViewHolder(orderView);
        }
    }

    public void setOnLoadMoreClickListener(OnLoadMoreClickListener onLoadMoreClickListener) {
        this.onLoadMoreClickListener = onLoadMoreClickListener;
    }

    /**
     * Replaces the list reference only; no change notification is sent here.
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }

    public static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView orderNumberTextView;
        TextView orderTotalTextView;
        TextView orderDateTextView;
        TextView orderStateTextView;
        TextView extraDateText;
        TextView extraDate;
        RelativeLayout cardOrderHeader;
        LinearLayout productImagesLayout;

        public OrderViewHolder(View orderView) {
            super(orderView);
            orderNumberTextView = orderView.findViewById(R.id.orderNumber);
            // Text fields start empty until the first bind fills them.
            orderNumberTextView.setText("");
            orderTotalTextView = orderView.findViewById(R.id.orderTotal);
            orderTotalTextView.setText("");
            orderDateTextView = orderView.findViewById(R.id.orderDate);
            orderDateTextView.setText("");
            orderStateTextView = orderView.findViewById(R.id.orderState);
            orderStateTextView.setText("");
            extraDateText = orderView.findViewById(R.id.extraDateText);
            extraDateText.setText("");
            extraDate = orderView.findViewById(R.id.extraDate);
            extraDate.setText("");
            cardOrderHeader = orderView.findViewById(R.id.cardOrderHeader);
            productImagesLayout = orderView.findViewById(R.id.productImages);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        AppCompatButton loadMoreOrdersBtn;

        public FooterViewHolder(View itemView) {
            super(itemView);
            loadMoreOrdersBtn = itemView.findViewById(R.id.loadMoreOrdersBtn);
        }
    }

    /**
     * Callback for the footer's load-more button; the adapter calls it with no arguments and
     * leaves the loading to the implementer.
     */
    public interface OnLoadMoreClickListener {
        void onClick();
    }
}

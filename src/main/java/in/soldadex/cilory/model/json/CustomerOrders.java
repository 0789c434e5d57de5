package in.soldadex.cilory.model.json;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the customer's orders.
 */
public class CustomerOrders {
    private List<Order> orders = new ArrayList<>();

    public List<Order> getOrders() {
        return orders;
    }
}

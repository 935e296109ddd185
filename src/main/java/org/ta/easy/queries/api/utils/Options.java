/*
 * Holds the taxi service, customer and order that request classes such as UpdatePushToken read
 * their parameters from. There are no setters, so the three references stay fixed after
 * construction.
 */
package org.ta.easy.queries.api.utils;

import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;

public final class Options {

    public Options(TaxiService service, Customer client, Order order) {
        this.service = service;
        this.client = client;
        this.order = order;
    }

    public Options(TaxiService service, Customer client) {
        this.service = service;
        this.client = client;
        // Callers that have no order still get a non-null result from getOrder().
        this.order = new Order();
    }

    private TaxiService service;

    private Customer client;

    private Order order;

    public TaxiService getService() {
        return service;
    }

    public Customer getClient() {
        return client;
    }

    public Order getOrder() {
        return order;
    }
}

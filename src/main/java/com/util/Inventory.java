package com.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The verified purchases that the billing service reports as owned.
 */
public class Inventory {

    private final List<Purchase> mPurchases = new ArrayList<>();

    void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a copy, so callers cannot change the inventory's list.
        return new ArrayList<>(mPurchases);
    }
}

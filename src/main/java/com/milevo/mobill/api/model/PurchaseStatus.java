/*
 * Purchase log states, stored in the database by their names.
 */
package com.milevo.mobill.api.model;

public enum PurchaseStatus {
    PURCHASED,
    CONSUMED
}

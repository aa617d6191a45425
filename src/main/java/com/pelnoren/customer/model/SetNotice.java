package com.pelnoren.customer.model;

/**
 * A channel's notice.
 */
public class SetNotice {
}

package com.pelnoren.customer.model;

/**
 * A customer's personal settings.
 */
public class SetUserRespDto {
}

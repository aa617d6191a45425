package com.pelnoren.customer.model;

/**
 * A company's session settings.
 */
public class SetSessionRespDto {
}

package com.pelnoren.customer.model;

/**
 * A company's evaluation settings.
 */
public class SetEvaluateDto {
}

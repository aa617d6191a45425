package com.pelnoren.customer.model;

/**
 * A consult type of a channel.
 */
public class ConsultTypeResponseDto {
}

package com.pelnoren.customer.model;

/**
 * A channel.
 */
public class RouteChannelResponseDto {
}

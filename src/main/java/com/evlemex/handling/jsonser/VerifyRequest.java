package com.evlemex.handling.jsonser;

/**
 * The cloud asks the link to verify that it supports tunnels.
 */
public class VerifyRequest {
}

package com.taldeno.venues.rest.response;

// Synthetic class
public class AppMinVersion_$$ExternalSynthetic0 {}

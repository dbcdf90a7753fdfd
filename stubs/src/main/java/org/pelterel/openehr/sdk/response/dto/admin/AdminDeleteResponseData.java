package org.pelterel.openehr.sdk.response.dto.admin;

/** Stand-in of the host API's delete response type; only the type is used. */
public class AdminDeleteResponseData {}

/*
 * Reply of getFlashMessageHistory, parsed directly into FlashMessage storage objects.
 */
package com.taldeno.venues.rest.response

import com.taldeno.venues.storage.FlashMessage

data class FlashMessageHistoryResponse(val messages: List<FlashMessage>)

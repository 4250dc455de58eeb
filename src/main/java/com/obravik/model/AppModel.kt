/*
 * Holds an app entry's icon URL, name and store id, all optional.
 */
package com.obravik.model

data class AppModel(var iconUrl: String? = null, var name: String? = null, var storeId: String? = null)

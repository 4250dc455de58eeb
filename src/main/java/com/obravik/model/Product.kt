package com.obravik.model

/** A store product: its id and its price as the store formats it. */
class Product(val productId: String, val price: String)

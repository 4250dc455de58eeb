/*
 * Horizontal, vertically centred row that inflates app_items into itself and, once setData gets an
 * AppModel, shows the app's icon and name and opens its store entry through GooglePlay when
 * tapped.
 */
package com.obravik.app

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.obravik.model.AppModel
import com.obravik.utils.GooglePlay

class AppView : LinearLayout {
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?) : super(context) {
        init()
    }

    /**
     * Both constructors call this, so rows built from XML and from code get the same children,
     * attached directly to this layout.
     */
    private fun init() {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.app_items, this, true)
    }

    fun setData(app: AppModel?) {
        if (app != null) {
            // An empty iconUrl skips loading, so the icon keeps whatever image it showed before.
            if (!TextUtils.isEmpty(app.iconUrl))
                Picasso.get().load(app.iconUrl).into(findViewById<ImageView>(R.id.ivIcon))
            findViewById<TextView>(R.id.tvName)!!.text = app.name
            setOnClickListener {
                // Tapping needs the view's context to be an Activity and the model to carry a
                // non-null storeId.
                GooglePlay.open(context as Activity, app.storeId!!)
            }
        }

    }


}

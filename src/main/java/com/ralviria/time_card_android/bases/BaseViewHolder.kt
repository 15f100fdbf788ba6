package com.ralviria.time_card_android.bases

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener

/**
 * Binds one row through setViews and reports a click on it with the row's object.
 */
abstract class BaseViewHolder<T>(itemView: View, private val listener: RecyclerViewClickListener<T>) :
    RecyclerView.ViewHolder(itemView), View.OnClickListener {

    abstract fun getObject(): T

    abstract fun setViews(`object`: T)

    override fun onClick(view: View) {
        listener.onRecyclerItemClick(adapterPosition, getObject())
    }
}

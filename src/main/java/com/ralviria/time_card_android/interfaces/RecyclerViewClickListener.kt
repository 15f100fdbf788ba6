package com.ralviria.time_card_android.interfaces

/**
 * This is recycler view item click event handler class
 */
interface RecyclerViewClickListener<T>{

    /**
     * This method is used to fire click event for item selected in the recycler view listing
     * @param position is the action triggered item position
     * @param object is the action triggered clicked data object
     */
    fun onRecyclerItemClick(position:Int, `object`:T)
}

package com.ralviria.time_card_android.interfaces

/**
 * This is a handler for APIs
 */
interface VolleyResponseHandler{
    /**
     * This method is an api failure handler
     * @param requestCode is the request identification passed to api
     * @param message is the reason why this api failed
     */
    fun onFailed(requestCode:Int, message:String)

    /**
     * This method is an api success handler
     * @param requestCode is the request identification passed to api
     * @param object is the actual response object from api request
     */
    fun onSuccess(requestCode: Int, `object`: Any)
}

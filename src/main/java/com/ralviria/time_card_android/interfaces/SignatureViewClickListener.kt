package com.ralviria.time_card_android.interfaces

import android.graphics.Bitmap

/**
 * This is Signature add/edit button click listener
 */
interface SignatureViewClickListener {
    /**
     * This method is used to handle reponse signature image
     * @param fieldName is the reason to show signature view for
     * @param signeeName is the signature data given name
     * @param bmp is the signature image bitmap
     */
    fun onSignatureFinished(fieldName:String, signeeName:String, bmp: Bitmap?)
}

/*
 * Collects the string keys for project, attachment, signature and sync fields in one stateless
 * object, along with the attachment values and a few shared settings. Each key is exact text, and
 * Kotlin string comparison is case-sensitive, so a key must be matched with the casing written
 * here.
 */
package com.ralviria.time_card_android.constants

object DatabaseConstants {
    /*Project Constants*/
    const val KEY_PROJECT_ID = "projectId"
    const val KEY_STATEROOM_ID = "stateroomId"
    const val KEY_FIELD_NAME ="fieldName"
    const val KEY_SELECT_TYPE = "selectType"
    const val KEY_COLUMN_NAME ="columnName"
    const val KEY_SECTION_ID ="sectionId"
    const val KEY_CONDITION = "condition"
    const val KEY_PARENT_ID = "parentId"
    /**
     * This one is not const, unlike the keys around it, so it is read through a getter. Its value
     * is still the fixed text "id".
     */
    val KEY_ID = "id"
    const val KEY_QR_CODE = "qrCode"
    const val KEY_STATUS = "status"
    const val KEY_STATUS_TEXT = "statusTxt"
    const val KEY_STATUS_ID = "statusId"
    const val KEY_STATEROOM = "stateroom"
    /**
     * Written in all lowercase, unlike the camelCase keys around it, so "listid" does not match
     * "listId".
     */
    const val KEY_LIST_ID = "listid"
    const val KEY_COL_NAME = "colName"
    const val KEY_SHIP_CODE= "shipcode"

    //Attachment Header
    const val KEY_EMPLOYEE_NAME = "employeeName"
    /**
     * The stored text is just "type", not the longer constant name.
     */
    const val KEY_ATTACHMENT_TYPE = "type"
    const val KEY_TEAM = "team"
    const val KEY_COMPANY = "company"
    const val KEY_VENDOR = "vendor"
    const val KEY_SHIP = "ship"
    const val KEY_CONTACT = "contact"
    const val KEY_REQUESTED_DATE = "requestedDate"

    //Attachment Values
    const val ATTACHMENT_VALUE_HEADER = "Header"
    const val ATTACHMENT_VALUE_COMMERCIAL_INVOICE = "commercial_invoice"
    const val ATTACHMENT_VALUE_ATTACHMENTS = "attachments"
    /**
     * Upper case, unlike the other attachment values.
     */
    const val ATTACHMENT_VALUE_EMPTY = "EMPTY"

    //Signature
    const val KEY_VENDOR_VALUE = "vendor_signature"
    /**
     * Every signature value ends in "_signature".
     */
    const val KEY_NEW_CONTRACTOR_VALUE = "new_contractor_signature"
    const val KEY_EXISTING_CONTRACTOR_VALUE = "existing_contractor_signature"
    const val KEY_PERMIT_OFFICER_VALUE = "permit_officer_signature"
    const val KEY_PERMIT_OFFICER_CLOSURE_VALUE = "permit_officer_closure_signature"
    const val KEY_PERMIT_OFFICER_TRANSFER_VALUE = "permit_officer_transfer_signature"
    const val KEY_CONTRACTOR_CLOSURE_VALUE = "contractor_closure_signature"

    const val KEY_PERMIT_TRANSFER_TO = "permitTransferToVendor"
    const val KEY_START_TIME = "startTime"
    const val KEY_IS_SYNC = "isSync"
    const val KEY_IS_DELETED = "isDeleted"
    const val KEY_DATE_MODIFIED = "modifiedDate"
    const val KEY_IS_DNV = "isDnv"
    const val KEY_IS_AREA_MANAGER = "isAreaMngr"

    val ALL = "All"
    /**
     * An Int, unlike the string members around it.
     */
    val SCHEMA_VERSION = 4
    /**
     * (-1000).toString() yields the string "-1000". Because it comes from a function call it
     * cannot be const, and it is computed once when the object is initialised.
     */
    val ALL_VALUE = (-1000).toString()
}

/*
 * Holds one selectable item's name, type and a changeable selection flag.
 */
package com.mirorix.bean

data class ItemScreenBean(val name:String,val type:String,var isSelect:Boolean)

package com.elvitor.softphone

/** A saved phone book entry. */
data class Contact(val name: String, val number: String)

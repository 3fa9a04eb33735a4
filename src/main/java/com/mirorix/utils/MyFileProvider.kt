/*
 * Subclasses FileProvider without adding or overriding anything.
 */
package com.mirorix.utils

import androidx.core.content.FileProvider

class MyFileProvider :FileProvider(){

}

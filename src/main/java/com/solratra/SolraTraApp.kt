/*
 * Application class for the app, using MultiDexApplication as its base.
 */
package com.solratra

import androidx.multidex.MultiDexApplication

class SolraTraApp : MultiDexApplication()

/*
 * An empty ViewModel that HomeFragment obtains but stores nothing in.
 */
package com.quateno.sefuda.rx8743.ui.home

import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel()

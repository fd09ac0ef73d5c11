/*
 * Declares a ViewModel with no fields or methods, so it holds no state.
 */
package com.quateno.sefuda.rx8743.ui.dashboard

import androidx.lifecycle.ViewModel

class DashboardViewModel : ViewModel()

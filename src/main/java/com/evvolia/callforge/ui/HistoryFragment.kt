package com.evvolia.callforge.ui

// PLACEHOLDER (baseline compile only): replaced by the real implementation in its issue.
import androidx.fragment.app.Fragment

class HistoryFragment : Fragment()

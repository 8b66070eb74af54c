/*
 * Drives the home screen from three kinds of source: the local pending-call store and the settings
 * repository are collected as flows while the view is at least STARTED, a heartbeat loop polls
 * BackendApi for the connection chip, and each onResume fetches stats, tasks and the first page of
 * calls to fill two lists and the insight card. All view access goes through a nullable binding
 * that exists only between onCreateView and onDestroyView, so coroutine code that can resume later
 * checks _binding first. The update banner is checked when the view is created and again via
 * refreshUpdateBanner. Its button downloads and installs through AppUpdater. The dot's pulse
 * animator follows the online state and is cancelled with the view.
 */
package com.evvolia.callforge.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.evvolia.callforge.R
import com.evvolia.callforge.consent.ConsentActionReceiver
import com.evvolia.callforge.consent.ConsentSendActivity
import com.evvolia.callforge.data.PendingCallStore
import com.evvolia.callforge.data.Settings
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.databinding.FragmentHomeBinding
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.update.AppUpdater
import com.evvolia.callforge.update.UpdatePromptStore
import java.time.LocalDate
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Home screen: pause toggle, calls awaiting review, connection status chip,
 * open tasks ("My promises"), a headline insight card and the latest calls
 * with a "See all" link to History.
 */
class HomeFragment : Fragment() {

    /**
     * Non-null only from onCreateView until onDestroyView; code that may run after the view is
     * gone checks this field instead of going through binding.
     */
    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws a NullPointerException if read outside that window.
     */
    private val binding get() = _binding!!
    /**
     * Kept so startPulse can tell whether a pulse is already running and stopPulse can cancel it.
     */
    private var pulseAnimator: ObjectAnimator? = null

    /**
     * The lateinit adapters are all assigned in onViewCreated, which runs before the collectors
     * and before onResume's refresh() call submitList on them.
     */
    private lateinit var pendingAdapter: PendingCallAdapter

    private lateinit var recentAdapter: HistoryAdapter
    private lateinit var promisesAdapter: TasksAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Send opens the consent screen for that call, and Skip sends a broadcast to
        // ConsentActionReceiver; neither edits the list here, because pendingAdapter is only
        // updated from undecidedFlow.
        pendingAdapter = PendingCallAdapter(
            onSend = { call ->
                startActivity(ConsentSendActivity.intent(requireContext(), call.id))
            },
            onSkip = { call ->
                requireContext().sendBroadcast(
                    ConsentActionReceiver.skipIntent(requireContext(), call.id),
                )
            },
        )
        binding.pendingList.layoutManager = LinearLayoutManager(requireContext())
        binding.pendingList.adapter = pendingAdapter

        // "My promises" — a plain list of open tasks.
        promisesAdapter = TasksAdapter(
            onClick = { item ->
                // Opens the source call when there is one, otherwise the Tasks tab.
                if (item.callId.isNotBlank()) {
                    startActivity(CallDetailActivity.intent(requireContext(), item.callId))
                } else {
                    (activity as? MainActivity)?.selectTab(R.id.nav_tasks)
                }
            },
        )
        binding.promisesList.layoutManager = LinearLayoutManager(requireContext())
        binding.promisesList.adapter = promisesAdapter

        recentAdapter = HistoryAdapter({ item ->
            startActivity(CallDetailActivity.intent(requireContext(), item.id))
        })
        binding.recentList.layoutManager = LinearLayoutManager(requireContext())
        binding.recentList.adapter = recentAdapter

        // The isPressed guard ignores changes made in code, such as the sync in bindHeader, so
        // showing stored state never writes back to settings; checked means not paused.
        binding.masterSwitch.setOnCheckedChangeListener { button, checked ->
            if (!button.isPressed) return@setOnCheckedChangeListener
            viewLifecycleOwner.lifecycleScope.launch {
                SettingsRepository.get(requireContext()).setPaused(!checked)
            }
        }
        binding.viewAllPromises.setOnClickListener {
            (activity as? MainActivity)?.selectTab(R.id.nav_tasks)
        }
        binding.seeAll.setOnClickListener {
            (activity as? MainActivity)?.selectTab(R.id.nav_history)
        }

        // Shows the update banner if the server has a newer version.
        checkUpdate()

        // Enter animation for the status card's siblings: whatever is VISIBLE
        // now is what gets animated.
        (binding.statusCard.parent as? ViewGroup)?.let { parent ->
            val kids = (0 until parent.childCount)
                .map { parent.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
            // Only children visible at this moment are passed, so sections that the flows or
            // refresh() show later are not part of the reveal.
            kids.staggerReveal(baseDelay = 40, step = 66)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Relaunches the three child coroutines each time the view reaches STARTED and cancels
            // them on stop, so the collectors and the heartbeat never run while Home is in the
            // background.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    PendingCallStore.get(requireContext()).undecidedFlow.collect { pending ->
                        pendingAdapter.submitList(pending)
                        val hasPending = pending.isNotEmpty()
                        binding.pendingHeader.visibility = if (hasPending) View.VISIBLE else View.GONE
                        binding.pendingList.visibility = if (hasPending) View.VISIBLE else View.GONE
                    }
                }
                launch {
                    SettingsRepository.get(requireContext()).settingsFlow.collect { s ->
                        bindHeader(s)
                    }
                }
                // Heartbeat while Home is visible: re-checks every 12s when the
                // backend is up, every 5s when it is down.
                launch {
                    // The first check runs before the loop, so the chip is set without waiting.
                    // For example, if the backend is down it shows offline and is checked again 5
                    // s later; once it is up, checks are 12 s apart.
                    var up = BackendApi.isBackendUp(requireContext())
                    while (true) {
                        setConnState(up)
                        delay(if (up) 12_000 else 5_000)
                        up = BackendApi.isBackendUp(requireContext())
                    }
                }
            }
        }
    }

    // May be called after the view is gone, hence the null-check.
    private fun setConnState(up: Boolean?) {
        if (_binding == null) return
        // Maps each of the three states to a tint and label; null means the result is not known
        // yet and shows the checking state.
        val (color, text) = when (up) {
            true  -> R.color.conn_online  to R.string.home_conn_online
            false -> R.color.conn_offline to R.string.home_conn_offline
            null  -> R.color.conn_checking to R.string.home_conn_checking
        }
        binding.connDot.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(requireContext(), color),
        )
        binding.connText.setText(text)
        // Only the online state pulses; offline or checking stops the animator and resets the dot.
        if (up == true) startPulse() else stopPulse()
    }

    // Online-only heartbeat pulse — scale/opacity breathing, repeats forever.
    // Stopped in onDestroyView below, never leaked past the view.
    private fun startPulse() {
        // The heartbeat calls this on every online result, every 12 s; without this check each
        // call would start another infinite animator on the same dot.
        if (pulseAnimator?.isRunning == true) return
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
            binding.connDot,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.4f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.4f),
            PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.45f),
        ).apply {
            // With REVERSE and INFINITE, one 950 ms pass grows the dot to 1.4x and fades it to
            // 0.45 alpha, and the next pass returns it, so one full breath takes 1900 ms.
            duration = 950
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    private fun stopPulse() {
        pulseAnimator?.cancel()
        pulseAnimator = null
        // cancel leaves the dot wherever the animation stopped, so scale and alpha are reset by
        // hand; the safe call skips this when there is no view.
        _binding?.connDot?.apply {
            scaleX = 1f; scaleY = 1f; alpha = 1f
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so stats, tasks and recent calls reload each time Home returns to
        // the foreground.
        refresh()
    }

    /**
     * Re-checks for an update so the banner appears immediately.
     */
    fun refreshUpdateBanner() {
        // viewLifecycleOwner throws when the fragment has no view, and checkUpdate uses it, so
        // callers outside the lifecycle are turned away here.
        if (_binding == null) return
        checkUpdate()
    }

    fun hideUpdateBanner() {
        _binding?.updateBanner?.visibility = View.GONE
    }

    // Shows the banner when the server has a newer version than the installed
    // one and UpdatePromptStore allows it; hides it otherwise.
    private fun checkUpdate() {
        viewLifecycleOwner.lifecycleScope.launch {
            val ctx = requireContext()
            // If no version info comes back, the banner is left as it was.
            val latest = BackendApi.getLatestVersion(ctx) ?: return@launch
            // The view may have been destroyed while the request was running.
            if (_binding == null) return@launch
            val installed = runCatching {
                val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else {
                    @Suppress("DEPRECATION") pi.versionCode.toLong()
                }
            }.getOrDefault(Long.MAX_VALUE)
            // A newer version alone is not enough; UpdatePromptStore must also agree for this pair
            // of version codes.
            if (latest.versionCode <= installed ||
                !UpdatePromptStore.shouldShowHomeBanner(ctx, latest.versionCode, installed)) {
                binding.updateBanner.visibility = View.GONE
                return@launch
            }
            binding.updateBanner.visibility = View.VISIBLE
            binding.updateBannerSub.text = getString(R.string.home_update_sub, latest.versionName)
            binding.updateBannerButton.setOnClickListener {
                // The acceptance is recorded before the download starts, and the button is
                // disabled so a second tap cannot start a parallel download.
                UpdatePromptStore.markAccepted(ctx, latest.versionCode)
                binding.updateBannerButton.isEnabled = false
                binding.updateBannerSub.text = getString(R.string.home_update_downloading)
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // Progress updates are posted to the banner's view queue and check
                        // _binding again when they run, because the view can go away between post
                        // and run. A negative pct shows the plain downloading text, and pct 37
                        // formats the progress string with 37.
                        val apk = AppUpdater.download(ctx, latest.url) { pct ->
                            _binding?.updateBannerSub?.post {
                                if (_binding == null) return@post
                                binding.updateBannerSub.text = if (pct >= 0) {
                                    getString(R.string.home_update_progress, pct)
                                } else {
                                    getString(R.string.home_update_downloading)
                                }
                            }
                        }
                        // A false result re-enables the button and asks the user to allow
                        // unknown-app installs, so they can retry.
                        val installing = AppUpdater.install(ctx, apk)
                        if (!installing && _binding != null) {
                            // Installing unknown apps isn't allowed for this app yet.
                            binding.updateBannerSub.text = getString(R.string.update_allow_unknown)
                            binding.updateBannerButton.isEnabled = true
                        } else if (_binding != null) {
                            binding.updateBannerSub.text = getString(R.string.update_ready_installing)
                        }
                    } catch (_: Throwable) {
                        // Any failure in download or install restores the button so the user can
                        // try again.
                        if (_binding != null) {
                            binding.updateBannerSub.text = getString(R.string.update_failed)
                            binding.updateBannerButton.isEnabled = true
                        }
                    }
                }
            }
        }
    }

    private fun bindHeader(settings: Settings) {
        // Keeps only the first word: "  Ana Maria " becomes "Ana". A blank name becomes an empty
        // string, which selects the generic greetings.
        val first = settings.userName.trim().substringBefore(' ')
        binding.greetingText.text = timeGreeting(first)
        // Status card: title says whether capture is active, sub line gives context.
        binding.statusTitle.setText(
            if (settings.paused) R.string.home_status_paused else R.string.home_status_active,
        )
        binding.statusSub.setText(
            if (settings.paused) R.string.home_status_sub_off else R.string.home_status_sub_on,
        )
        // Sync the switch only when it disagrees with the stored state
        // (switch on = not paused).
        if (binding.masterSwitch.isChecked == settings.paused)
            // Setting isChecked still fires the change listener, but the listener ignores it
            // because the switch is not pressed.
            binding.masterSwitch.isChecked = !settings.paused
    }

    private fun timeGreeting(firstName: String): String {
        // Hours 0 to 11 give morning, 12 to 16 afternoon and 17 to 23 evening, so 16:59 greets
        // with afternoon and 17:00 with evening.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val hasName = firstName.isNotBlank()
        return when {
            hour < 12 -> getString(
                if (hasName) R.string.greeting_morning else R.string.greeting_morning_generic,
                firstName,
            )
            hour < 17 -> getString(
                if (hasName) R.string.greeting_afternoon else R.string.greeting_afternoon_generic,
                firstName,
            )
            else -> getString(
                if (hasName) R.string.greeting_evening else R.string.greeting_evening_generic,
                firstName,
            )
        }
    }

    private fun refresh() {
        // The three requests run one after another in one coroutine. Stats are bound first, so a
        // due-today insight from the tasks request overwrites the card that bindInsight set.
        viewLifecycleOwner.lifecycleScope.launch {
            // Each section loads independently; a failed request leaves its
            // section as it was and never stops the others.
            runCatching { BackendApi.myStats(requireContext()) }.getOrNull()?.let { stats ->
                if (_binding == null) return@let
                // Count shows only when there are open tasks.
                binding.promisesCount.visibility =
                    if (stats.tasksOpen > 0) View.VISIBLE else View.GONE
                // The text is set even when the count is hidden, so it is current if the count
                // becomes visible.
                binding.promisesCount.text =
                    getString(R.string.home_promises_count, stats.tasksOpen)
                bindInsight(stats)
            }
            // My promises: the first five open tasks.
            runCatching { BackendApi.myTasks(requireContext()) }.getOrNull()?.let { resp ->
                if (_binding == null) return@let
                // Only the first five items reach the list, while dueToday below counts all
                // returned items.
                val open = resp.items.take(5)
                promisesAdapter.submitList(open.map { TaskRow.Item(it) })
                binding.promisesEmpty.visibility = if (open.isEmpty()) View.VISIBLE else View.GONE
                binding.promisesList.visibility = if (open.isNotEmpty()) View.VISIBLE else View.GONE
                // LocalDate.toString gives ISO yyyy-MM-dd, so a task matches only if its dueDate
                // uses that exact form. For example, 3 matches shows the due-today text with 3.
                // With 0 matches, the card keeps what bindInsight set.
                val today = LocalDate.now().toString()
                val dueToday = resp.items.count { it.dueDate == today }
                if (dueToday > 0) {
                    binding.insightCard.visibility = View.VISIBLE
                    binding.insightText.text = getString(R.string.home_insight_due_today, dueToday)
                    binding.insightCard.setOnClickListener {
                        (activity as? MainActivity)?.selectTab(R.id.nav_tasks)
                    }
                }
            }
            runCatching { BackendApi.listCalls(requireContext(), page = 1) }.getOrNull()?.let { resp ->
                if (_binding == null) return@let
                // Home shows only the first four items of page one.
                val latest = resp.items.take(4)
                recentAdapter.submitList(latest)
                binding.recentEmpty.visibility = if (latest.isEmpty()) View.VISIBLE else View.GONE
                binding.recentList.visibility = if (latest.isNotEmpty()) View.VISIBLE else View.GONE
                // Short list → no link out (nothing to see that isn't here).
                binding.seeAll.visibility = if (resp.total > latest.size) View.VISIBLE else View.GONE
            }
        }
    }

    /** One headline insight by priority — pending review first, then open
     *  tasks; otherwise the card is hidden. The due-today insight set in
     *  refresh() replaces it when present. */
    private fun bindInsight(stats: BackendApi.Stats) {
        // Each insight pairs its text with the tab that a tap on the card opens. For example,
        // needsAction 2 with tasksOpen 5 gives the review text and opens History.
        val insight = when {
            stats.needsAction > 0 ->
                getString(R.string.home_insight_review, stats.needsAction) to
                    R.id.nav_history
            stats.tasksOpen > 0 ->
                getString(R.string.home_insight_tasks, stats.tasksOpen) to
                    R.id.nav_tasks
            else -> null
        }
        if (insight == null) {
            binding.insightCard.visibility = View.GONE
            return
        }
        binding.insightCard.visibility = View.VISIBLE
        binding.insightText.text = insight.first
        binding.insightCard.setOnClickListener {
            (activity as? MainActivity)?.selectTab(insight.second)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stop the heartbeat pulse before the view it animates is gone.
        stopPulse()
        // Cleared only after stopPulse, so stopPulse can still reach the dot to reset it.
        _binding = null
    }
}

/*
 * Runs a swipeable, page-indicated sequence of tutorial fragments and decides where the user goes
 * once they close it. The tutorial list comes from one of two places. On recreation it is rebuilt
 * from saved instance state, stored as enum names. On a fresh launch it comes from the companion's
 * formTutorialList once the service connection supplies an account interface. setAdapter then
 * binds the list to the pager. Page selection callbacks swap the button between skip and close
 * labels, and the close button, the back key and an over-swipe on the last page all lead to
 * finishTutorials. The companion's displayTutorials lets callers decide whether to start this
 * activity at all.
 */
package com.cysadex.tutorial.frontend

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.frontend.CirclePageIndicator
import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.common.frontend.PageIndicator
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.global.frontend.PrimaryUIManager
import com.cysadex.log.Logger
import com.cysadex.settings.frontend.StandaloneSettingsActivity
import com.cysadex.util.frontend.EmptyOnPageChangeListener
import com.cysadex.vm.exceptions.AccountException
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** Activity class for the frontend tutorial.  This manages various Tutorial fragments that
 * provide information on the various features of the UI. */
class TutorialActivity : LoggedInActivity(), PageIndicator {
    /**
     * Read from the launching intent; when true, finishing records that tutorials were displayed
     * and opens the default UI instead of just closing.
     */
    private var isAppInitialization = false
    /**
     * Stays null until restored from saved state or formed in onServiceConnected, and whether it
     * is null decides which of those two paths calls setAdapter.
     */
    private var tutorialList: ArrayList<Tutorial>? = null
    /**
     * True while the last page is selected and the button shows the close label; cleared when the
     * user moves back to an earlier page.
     */
    private var isLastTutorial = false
    /**
     * Set once an over-swipe has finished the tutorials, so later scroll callbacks cannot call
     * finishTutorials a second time.
     */
    private var isLastPageSwiped = false
    /**
     * Counts consecutive scroll callbacks that report the last page at zero offset; any other
     * callback resets it to 0.
     */
    private var counterPageScroll = 0
    /**
     * Becomes true the first time the last page is selected, never resets, and is sent in the
     * closing analytics event.
     */
    private var allTutorialsViewed = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.tutorial_activity)

        // Restoring before the service connects means onServiceConnected finds a non-null list and
        // does not rebuild it.
        restoreInstanceState(savedInstanceState)

        val bundle = intent.extras
        // This flag steers finishTutorials and is also sent with the analytics event below.
        isAppInitialization = bundle!!.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.IsAppInitialization")

        // The pager may be absent from the layout, so the indicator is only wired when it exists.
        // This activity is passed as the PageIndicator, and its onSelectedPageChanged updates the
        // button label.
        if (findViewById<ViewPager>(R.id.tutorialPager) != null) {
            val circleIndicator = findViewById<CirclePageIndicator>(R.id.tutorialCircleIndicator)
            val viewPager = findViewById<ViewPager>(R.id.tutorialPager)!!
            circleIndicator.setViewPager(viewPager, this@TutorialActivity)
        }

        // Only a restored list can exist here; on a fresh launch, onServiceConnected forms the
        // list and sets the adapter instead.
        if (tutorialList != null) {
            setAdapter()
        }

        val viewTutorialsButton = findViewById<TextView>(R.id.tutorialCloseButton)
        viewTutorialsButton.setOnClickListener { finishTutorials() }

        AnalyticsAgent.logEvent("Tutorials opened", "Reshowing", isAppInitialization)
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        // No saved state means a fresh launch, which leaves tutorialList null.
        savedInstanceState ?: return

        val tutorials = savedInstanceState.getStringArray("tutorial list")
        if (tutorials != null) {
            tutorialList = ArrayList(tutorials.size)
            // Each saved name is matched against StandardTutorials by exact name. Names with no
            // match, including null entries written for non-standard tutorials, are dropped, so
            // the restored list can be shorter than the saved one.
            for (tutorialName in tutorials) {
                for (tutorialName2 in StandardTutorials.values()) {
                    if (tutorialName2.name == tutorialName) {
                        tutorialList!!.add(tutorialName2)
                        break
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (tutorialList != null) {
            // Entries that are not StandardTutorials stay null in the array, because only enum
            // names can be mapped back on restore.
            val names = arrayOfNulls<String>(tutorialList!!.size)
            for (i in names.indices) {
                val t = tutorialList!![i]
                if (t is StandardTutorials) {
                    names[i] = t.name
                }
            }
            outState.putStringArray("tutorial list", names)
        }
    }

    /**
     * Set the adapter for this activity, provides info on each tutorial page
     */
    private fun setAdapter() {
        // Requires tutorialList to be non-null, which both callers check or assign first. An empty
        // list or a missing pager finishes the activity without showing anything.
        if (tutorialList!!.isNotEmpty() && findViewById<View>(R.id.tutorialPager) != null) {
            log.d("Got some tutorials to show")

            val tutorialFragmentPagerAdapter = TutorialFragmentPagerAdapter(this@TutorialActivity, supportFragmentManager, tutorialList!!)
            findViewById<ViewPager>(R.id.tutorialPager)!!.adapter = tutorialFragmentPagerAdapter

            findViewById<ViewPager>(R.id.tutorialPager)!!.addOnPageChangeListener(object : EmptyOnPageChangeListener() {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Detects an attempt to swipe past the last page. With three tutorials, the
                    // first callback at position 2 with offset 0 only raises the counter from 0 to
                    // 1, and a second consecutive one finishes the tutorials. Any callback off the
                    // last page or with a nonzero offset resets the counter.
                    if (position == tutorialList!!.size - 1 && positionOffset == 0f && !isLastPageSwiped) {
                        if (counterPageScroll != 0) {
                            isLastPageSwiped = true
                            finishTutorials()
                        }
                        counterPageScroll++
                    } else {
                        counterPageScroll = 0
                    }
                }
            })
        } else {
            log.i("No tutorials for this config - finish TutorialActivity")
            finish()
        }
    }

    /**
     * Finishes the tutorials, showing the default UI if the app is initializing.
     */
    fun finishTutorials() {
        log.user("Quitting tutorials")
        // Only the first-run path records that tutorials were shown and hands over to the default
        // UI for the mailbox.
        if (isAppInitialization) {
            log.d("App initializing - start app")
            Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TutorialsDisplayed", true)
            PrimaryUIManager.showDefaultUI(this@TutorialActivity, mailboxId)
        } else if (brandingUtils.isVoWiFiOnlyClient) {
            startActivity(Intent(this@TutorialActivity, StandaloneSettingsActivity::class.java))
        }
        AnalyticsAgent.logEvent("Tutorials closed", "All viewed", allTutorialsViewed)
        finish()
    }

    override fun onServiceConnected(className: ComponentName?, iService: IBinder?) {
        super.onServiceConnected(className, iService)
        // Skips the rebuild when the list was restored or formed by an earlier connection, so the
        // adapter and scroll listener are attached only once.
        if (tutorialList == null) {
            tutorialList = formTutorialList(accountInterface!!)
            setAdapter()
        }
    }

    /**
     * Back acts exactly like the close button, so the initialization hand-off still happens.
     */
    override fun onBackPressed() {
        finishTutorials()
    }

    override fun onSelectedPageChanged(position: Int) {
        if (tutorialList != null) {
            // Reaching the last index switches the button to the close label, and leaving it for
            // an earlier page switches it back to skip.
            if (position == tutorialList!!.size - 1) {
                isLastTutorial = true
                findViewById<TextView>(R.id.tutorialCloseButton).setText(R.string.close_tutorial)
                allTutorialsViewed = true
            } else if (isLastTutorial) {
                if (position != tutorialList!!.size) {
                    isLastTutorial = false
                    findViewById<TextView>(R.id.tutorialCloseButton).setText(R.string.skip_tutorial)
                }
            }
        }
    }

    /**
     * Creates a new fragment for each index through Tutorial.newFragment. FragmentPagerAdapter
     * keeps created fragments in the fragment manager, so getItem runs only for pages not already
     * present.
     */
    private class TutorialFragmentPagerAdapter(private val context: Context, fragmentManager: FragmentManager, private val tutorialsList: ArrayList<Tutorial>) : FragmentPagerAdapter(fragmentManager) {

        init {
            log.d("TutorialFragmentPagerAdapter constructor")
        }

        override fun getItem(index: Int): Fragment {
            log.d("getItem: index $index")
            return tutorialsList[index].newFragment(context)
        }

        override fun getCount(): Int {
            val numPages2 = tutorialsList.size
            log.d("getCount: $numPages2 tutorials")
            return numPages2
        }
    }

    companion object : KoinComponent {
        private val log = Logger(TutorialActivity::class.java)
        /**
         * Resolved from Koin when the companion initializes, and shared by the activity and the
         * static helpers.
         */
        private val brandingUtils: BrandingUtils = get()

        /**
         * Returns true if the tutorials should be displayed.
         */
        @JvmStatic
        fun displayTutorials(accountInterface: AccountManagementInterface): Boolean {
            // VoWiFi-only clients always see tutorials; other clients see them only when more than
            // two qualify, so exactly two qualifying tutorials return false.
            return brandingUtils.isVoWiFiOnlyClient || formTutorialList(accountInterface).size > 2
        }

        /**
         * Forms the list of tutorials to show to the user and returns it.
         * The tutorial ordering is obtained from the branding.
         */
        fun formTutorialList(accountInterface: AccountManagementInterface): ArrayList<Tutorial> {
            log.d("setTutorialsList")
            val tutorialsList = ArrayList<Tutorial>()
            // Only the whole ordering string is trimmed, so a space after a comma stays in the
            // next name and keeps it from matching. Trailing empty entries are dropped, so "a,b,"
            // yields two names.
            val tutorialOrdering = brandingUtils.tutorialOrdering.trim { it <= ' ' }
            val bindListArray = tutorialOrdering.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // The result follows the branding order, and a name repeated in the ordering is added
            // again. Each enum name is compared without regard to case and kept only if
            // displayTutorial accepts the account.
            for (t in bindListArray) {
                for (tutorial in StandardTutorials.values()) {
                    try {
                        if (tutorial.name.equals(t, ignoreCase = true) && tutorial.displayTutorial(accountInterface)) {
                            log.d("Adding tutorial $tutorial to list")
                            tutorialsList.add(tutorial)
                        }
                    } catch (e: AccountException) {
                        log.exception("Unexpected AccountException displaying tutorials", e)
                        // Discards everything added so far. The break only ends the scan for the
                        // current name, so later names in the ordering are still checked and can
                        // be added.
                        tutorialsList.clear()
                        break
                    }
                }
            }
            return tutorialsList
        }
    }
}

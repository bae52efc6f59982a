package com.jetbrains.gateway.welcomeScreen

import com.intellij.util.messages.Topic

/**
 * Published to select the recent-connections child tab with the given id in the welcome screen.
 */
interface WelcomeScreenTabSelectionListener {
  fun selectRecentConnectionsTab(recentConnectionId: String)
}

val WELCOME_SCREEN_SELECT_TAB_TOPIC: Topic<WelcomeScreenTabSelectionListener> =
  Topic.create("Welcome screen tab selection", WelcomeScreenTabSelectionListener::class.java)

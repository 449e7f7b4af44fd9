package com.obnoria.pregame

/**
 * The client's side of the pre-game screen: the [PregameSnapshot] it shows and the window showing
 * it, once one is installed. Game events change the snapshot through [update].
 */
object NewSchool99 {
    @Volatile
    var window: NewSchool99Window? = null
        private set

    @Volatile
    var snapshot: PregameSnapshot = PregameSnapshot()
        private set

    /** Shows the screen in [window] from now on, starting with the current snapshot. */
    fun install(window: NewSchool99Window) {
        this.window = window
        // The new window is shown the snapshot as it stands, so it never starts blank.
        window.update(snapshot)
    }

    /** Replaces the snapshot with [transform] of it and shows the result. */
    @Synchronized
    fun update(transform: (PregameSnapshot) -> PregameSnapshot) {
        snapshot = transform(snapshot)
        window?.update(snapshot)
    }

    /**
     * The server's answer to an account creation request: on success the player is sent to log
     * in; otherwise the form stays up with the reason.
     */
    @JvmStatic
    fun onAccountCreationResponse(code: Int) {
        update {
            // Any code not counted as a failure is treated as success.
            if (!PregameStateLogic.isFailure(code)) {
                it.copy(stage = PregameStage.LOGIN, error = null, feedback = "Your account has been created. Log in to begin.")
            } else {
                it.copy(stage = PregameStage.CREATE_ACCOUNT, error = PregameStateLogic.signupError(code))
            }
        }
    }
}

package com.beldatia.replays.upload

import com.beldatia.di.BeldaTiaLoggerService
import net.minecraft.class_124
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Tracks problems with the replay API key (missing from config, or rejected by
 * the site with 401/403) and surfaces them to operators — once in the console
 * log and, for operators who join while the problem persists, as a chat message.
 */
object UploadAuthNotifier {
    /** Where the key lives on disk, relative to the server's working directory. */
    const val CONFIG_PATH = "config/eclipse_playback/replays.json"

    /** The config field operators set. */
    const val CONFIG_FIELD = "apiKey"

    /** Where an operator goes to register this server and get a key. */
    const val REGISTER_URL = "https://replays-api.example/replays/register.html"

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so online broadcasts happen at most every 30 minutes.
     */
    private const val CHAT_COOLDOWN_MS = 30 * 60 * 1000L

    /** The kind of problem found with the key, driving the message's wording. */
    enum class Problem { MISSING_KEY, REJECTED_KEY }

    /**
     * Separate flags let each kind of problem log once, until reportSuccess re-arms both.
     */
    private val missingKeyLogged = AtomicBoolean(false)
    private val rejectedKeyLogged = AtomicBoolean(false)
    /**
     * Starting at 0 lets the first warning through immediately, because now - 0 is far above the
     * cooldown.
     */
    private val lastChatWarning = AtomicLong(0)

    @Volatile private var server: MinecraftServer? = null
    /**
     * Only the report methods change this. Readers check it without a lock.
     */
    @Volatile var problem: Problem? = null
        private set

    /** Binds the server so in-game warnings have somewhere to go. */
    fun bindServer(server: MinecraftServer?) {
        this.server = server
    }

    /**
     * Records the startup state of the key. A no-op when a key is present;
     * otherwise the missing-key error is logged once.
     */
    fun reportStartupState(logger: BeldaTiaLoggerService, hasKey: Boolean) {
        // A present key leaves any already recorded problem in place.
        if (hasKey) return
        problem = Problem.MISSING_KEY
        if (missingKeyLogged.compareAndSet(false, true)) {
            logger.error(missingKeyText())
        }
    }

    /** Reports that an upload couldn't be made because no key is available. */
    fun reportMissingKey(logger: BeldaTiaLoggerService) {
        problem = Problem.MISSING_KEY
        if (missingKeyLogged.compareAndSet(false, true)) {
            logger.error(missingKeyText())
        }
        warnOnlineOperators()
    }

    /**
     * Reports that an upload was answered with 401/403.
     */
    fun reportRejectedKey(logger: BeldaTiaLoggerService, statusCode: Int, detail: String) {
        problem = Problem.REJECTED_KEY
        if (rejectedKeyLogged.compareAndSet(false, true)) {
            logger.error(
                "Eclipse Playback: the replay API rejected this server's key (HTTP $statusCode: $detail). " +
                    "Replay and sprite uploads are disabled until '$CONFIG_FIELD' in $CONFIG_PATH holds a " +
                    "valid key. Register this server or check its key at $REGISTER_URL"
            )
        }
        warnOnlineOperators()
    }

    /**
     * Clears the problem once an upload succeeds with the current key, so a
     * mistake that's since been corrected stops nagging operators. The log line
     * re-arms too, should the problem return.
     */
    fun reportSuccess() {
        // The common case, success with no problem, costs a single volatile read.
        if (problem == null) return
        problem = null
        missingKeyLogged.set(false)
        rejectedKeyLogged.set(false)
        // Resetting to 0 means a problem that comes back is broadcast at once instead of waiting
        // out the old cooldown.
        lastChatWarning.set(0)
    }

    /** Warns a joining operator, if the key is currently known to be a problem. */
    fun warnIfOperator(player: class_3222) {
        val current = problem ?: return
        // This is the same method_5687(2) check the broadcast loop uses, so joining and online
        // players are filtered alike.
        if (!player.method_5687(2)) return
        player.method_7353(chatMessage(current), false)
    }

    /** Posts the problem to every online operator, at most once per cooldown window. */
    private fun warnOnlineOperators() {
        // With no problem or no bound server, the method returns before touching the cooldown
        // stamp. A server bound later still gets the first message.
        val current = problem ?: return
        val target = server ?: return

        val now = System.currentTimeMillis()
        val previous = lastChatWarning.get()
        if (now - previous < CHAT_COOLDOWN_MS) return
        // Of several threads that pass the cooldown check together, only the one whose
        // compareAndSet succeeds broadcasts. The rest return.
        if (!lastChatWarning.compareAndSet(previous, now)) return

        val message = chatMessage(current)
        // The message is built on the calling thread. The loop over players is handed to
        // target.execute.
        target.execute {
            for (player in target.method_3760().method_14571()) {
                if (player.method_5687(2)) {
                    try {
                        player.method_7353(message, false)
                    } catch (e: Exception) {
                        // Never let a chat warning disturb server execution.
                    }
                }
            }
        }
    }

    private fun missingKeyText(): String =
        "Eclipse Playback: no replay API key is configured, so replay and sprite uploads are " +
            "disabled. Get a key for this server at $REGISTER_URL then set '$CONFIG_FIELD' in " +
            "$CONFIG_PATH and restart, or run without replays by setting 'enabled' to false."

    private fun chatMessage(problem: Problem): class_2561 {
        // This when is an expression over the enum, so a new Problem value won't compile until it
        // gets its own wording.
        val summary = when (problem) {
            Problem.MISSING_KEY -> "Replay uploads are disabled: no API key is configured. Set it in "
            Problem.REJECTED_KEY -> "Replay uploads are failing: the API rejected this server's key. Update it in "
        }

        return class_2561.method_43470("[Eclipse Replays] ")
            .method_10862(class_2583.field_24360.method_10977(class_124.field_1061).method_10982(true))
            .method_10852(class_2561.method_43470(summary).method_10862(class_2583.field_24360.method_10977(class_124.field_1054).method_10982(false)))
            .method_10852(class_2561.method_43470("$CONFIG_PATH ($CONFIG_FIELD)").method_10862(class_2583.field_24360.method_10977(class_124.field_1068).method_30938(true)))
            .method_10852(class_2561.method_43470(". ").method_10862(class_2583.field_24360.method_10977(class_124.field_1054).method_10982(false)))
            .method_10852(
                class_2561.method_43470("Click here to get a key").method_10862(
                    class_2583.field_24360
                        .method_10977(class_124.field_1075)
                        .method_30938(true)
                        .method_10958(class_2558(class_2558.class_2559.field_11749, REGISTER_URL))
                        .method_10949(
                            class_2568(
                                class_2568.class_5247.field_24342,
                                class_2561.method_43470(REGISTER_URL).method_27692(class_124.field_1080)
                            )
                        )
                )
            )
    }
}

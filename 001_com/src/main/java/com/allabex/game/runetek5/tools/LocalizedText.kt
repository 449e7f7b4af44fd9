/*
 * Holds one client string per language in an array indexed by language id, and picks the entry for
 * a requested language, falling back to the first entry. The companion object defines the shared
 * strings as constants. Several of them are aliases that point at the same instance under a second
 * name. Many are fragments that callers join with a player name or a number. translate resolves a
 * Language to its id and defers to get, and toString gives the English text.
 */
package com.allabex.game.runetek5.tools

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * A piece of client text in each language the client speaks: English, German, French and
 * Portuguese, in [Language] id order. A missing translation falls back to English.
 */
class LocalizedText(vararg translations: String?) {

    /**
     * Entries keep argument order, so index 0 is English and index 3 Portuguese. Null entries are
     * allowed and count as missing. At least one argument is expected, because every fallback
     * reads index 0.
     */
    private val texts: Array<String?> = arrayOf(*translations)

    /** The text in [language] (English when null or untranslated). */
    fun translate(language: Language?): String = get(language?.value ?: 0)

    /** The text in the language with id [languageId]. */
    fun get(languageId: Int): String {
        // Example: get(3) on LOADING gives "Carregando...", while get(7) or get(-1) is out of
        // range and gives "Loading...".
        if (languageId in texts.indices) {
            val text = texts[languageId]
            if (text != null) {
                return text
            }
        }
        // Reached for an out-of-range id or a null translation. Returns the empty string when the
        // English entry is null too.
        return texts[0] ?: ""
    }

    /**
     * Uses English whatever the client's current language is.
     */
    override fun toString(): String = get(0)

    companion object {
        // ---- loading -------------------------------------------------------------------------
        @JvmField val CHECKING_FOR_UPDATES = LocalizedText("Checking for updates - ", "Suche nach Updates - ", "Recherche de mises à jour - ", "Verificando atualizações - ")
        // Its text reports the update list as already loaded.
        @JvmField val FETCHING_UPDATES = LocalizedText("Loaded update list", "Update-Liste geladen", "Liste des mises à jour chargée", "Lista de atualizações carregada")
        @JvmField val LOADING = LocalizedText("Loading...", "Lade...", "Chargement...", "Carregando...")
        @JvmField val LOADING_PLEASE_WAIT = LocalizedText("Loading - please wait.", "Ladevorgang - bitte warten.", "Chargement en cours. Veuillez patienter.", "Carregando. Aguarde.")
        @JvmField val PLEASE_WAIT = LocalizedText("Please wait...", "Bitte warten...", "Veuillez patienter...", "Aguarde...")
        // PROFILING and LOADING_PLEASE_WAIT can also be reached under the lowercase names below,
        // which hold the same instances.
        @JvmField val PROFILING = LocalizedText("Profiling...", "Analysiere...", "Profilage...", "Analisando...")

        /** The message box while the game area waits for its files. */
        @JvmField val loadingPleaseWaitMessage = LOADING_PLEASE_WAIT

        /** The message box while the client measures a toolkit. */
        @JvmField val profilingMessage = PROFILING

        /** The world map loading bar. */
        @JvmField val LOADING_MAP = LocalizedText("Loading map", "Lade Karte", "Chargement de la carte", "Carregando mapa")

        // ---- the mini menu -------------------------------------------------------------------
        @JvmField val CHOOSE_OPTION = LocalizedText("Choose Option", "Wählen Sie eine Option", "Choisir une option", "Escolha a opção")
        // Starts with a space because it is appended after a count.
        @JvmField val MORE_OPTIONS = LocalizedText(" more options", " weitere Optionen", " autres options", " mais opções")
        @JvmField val CANCEL = LocalizedText("Cancel", "Abbrechen", "Annuler", "Cancelar")
        @JvmField val WALK_HERE = LocalizedText("Walk here", "Hierhin gehen", "Aller ici", "Andar aqui")
        @JvmField val FACE_HERE = LocalizedText("Face here", "Hierhin blicken", "Regarder ici", "Olhar para cá")
        @JvmField val EXAMINE = LocalizedText("Examine", "Untersuchen", "Examiner", "Examinar")
        @JvmField val ATTACK = LocalizedText("Attack", "Angreifen", "Attaquer", "Atacar")
        @JvmField val TAKE = LocalizedText("Take", "Nehmen", "Prendre", "Pegar")
        @JvmField val DROP = LocalizedText("Drop", "Fallen lassen", "Poser", "Largar")
        @JvmField val CONTINUE = LocalizedText("Continue", "Weiter", "Continuer", "Continuar")
        @JvmField val SELF = LocalizedText("Self", "Mich", "Moi", "Eu")
        // A single space in every language, used as a separator between parts of a menu entry.
        @JvmField val DELIMITER = LocalizedText(" ", " ", " ", " ")
        // A fragment with no number of its own; the caller appends the value, so "level-" plus 12
        // gives "level-12".
        @JvmField val MINIMENU_LEVEL = LocalizedText("level-", "Stufe-", "niveau-", "nível-")
        @JvmField val RATING_ = LocalizedText("rating: ", "Wertung: ", "classement : ", "pontuação: ")
        @JvmField val SKILL_ = LocalizedText("skill: ", "Fertigkeit: ", "compétence : ", "habilidade: ")

        // This alias and the aClass351 fields below hold the same instance as the constant they
        // name, so their text always matches it.
        @JvmField val inventoryDropOption = DROP
        @JvmField val USE = LocalizedText("Use", "Benutzen", "Utiliser", "Usar")
        @JvmField val aClass351_24 = TAKE
        @JvmField val aClass351_25 = ATTACK
        @JvmField val aClass351_29 = WALK_HERE
        @JvmField val aClass351_30 = MINIMENU_LEVEL
        @JvmField val aClass351_32 = RATING_

        /** The thousands and millions of a coin amount ("100K", "10M"). */
        @JvmField val MILLIONS_SUFFIX = LocalizedText("M", "M", "M", "M")
        // German uses T where the other languages use K. Example: a hundred thousand shows as 100T
        // in German and 100K in English.
        @JvmField val THOUSANDS_SUFFIX = LocalizedText("K", "T", "K", "K")

        // ---- friends and ignores -------------------------------------------------------------
        @JvmField val UNABLE_TO_FIND = LocalizedText("Unable to find ", "Spieler nicht gefunden: ", "Impossible de trouver ", "Não foi possível encontrar ")
        // The English, French and Portuguese texts end with a space for the name that follows; the
        // German one ends with a colon and a space.
        @JvmField val playerNotFoundMessage = UNABLE_TO_FIND
        // The limits appear only in the message text; nothing in this class checks them.
        @JvmField val FRIEND_LIST_FULL = LocalizedText("Your friend list is full. Max of 100 for free users, and 200 for members.", "Deine Freundesliste ist voll. Maximal 100 für freie Spieler und 200 für Mitglieder.", "Votre liste d'amis est pleine (100 noms maximum pour les non-membres et 200 pour les membres).", "Sua lista de amigos está cheia. Máximo de 100 para não membros e 200 para membros.")
        @JvmField val IGNORE_LIST_FULL = LocalizedText("Your ignore list is full. Max of 100 users.", "Deine Ignorieren-Liste ist voll. Maximal 100 Spieler.", "Votre liste noire est pleine (100 noms maximum).", "Sua lista de ignorados está cheia. Máximo de 100 usuários.")
        // This message and ALREADY_IGNORED start with a space because they follow the player's
        // name.
        @JvmField val ALREADY_ON_FRIENDS_LIST = LocalizedText(" is already on your friend list.", " steht bereits auf deiner Freundesliste.", " est déjà dans votre liste d'amis.", " já está na sua lista de amigos.")
        @JvmField val ALREADY_IGNORED = LocalizedText(" is already on your ignore list.", " steht bereits auf deiner Ignorieren-Liste.", " est déjà dans votre liste noire.", " já está na sua lista de ignorados.")
        @JvmField val CANT_ADD_SELF_TO_FRIEND = LocalizedText("You can't add yourself to your own friend list.", "Du kannst dich nicht auf deine eigene Freundesliste setzen.", "Vous ne pouvez pas ajouter votre nom à votre liste d'amis.", "Você não pode adicionar a si mesmo à sua lista de amigos.")
        @JvmField val CANT_ADD_SELF_TO_IGNORE = LocalizedText("You can't add yourself to your own ignore list.", "Du kannst dich nicht auf deine eigene Ignorieren-Liste setzen.", "Vous ne pouvez pas ajouter votre nom à votre liste noire.", "Você não pode adicionar a si mesmo à sua lista de ignorados.")
        // Joined as PLEASE_REMOVE, then the name, then FROM_IGNORE_FIRST or FROM_FRIENDS_FIRST.
        @JvmField val PLEASE_REMOVE = LocalizedText("Please remove ", "Bitte entferne ", "Veuillez retirer ", "Remova ")
        // The same instance as PLEASE_REMOVE, so both names show identical text.
        @JvmField val PLEASE_REMOVE_IGNORE = PLEASE_REMOVE
        @JvmField val FROM_IGNORE_FIRST = LocalizedText(" from your ignore list first.", " zuerst von deiner Ignorieren-Liste.", " de votre liste noire d'abord.", " da sua lista de ignorados primeiro.")
        @JvmField val FROM_FRIENDS_FIRST = LocalizedText(" from your friend list first.", " zuerst von deiner Freundesliste.", " de votre liste d'amis d'abord.", " da sua lista de amigos primeiro.")
        // Both login notices start with a space and are appended to a player's name.
        @JvmField val HAS_LOGGED_IN = LocalizedText(" has logged in.", " hat sich eingeloggt.", " s'est connecté.", " entrou no jogo.")
        @JvmField val HAS_LOGGED_OUT = LocalizedText(" has logged out.", " hat sich ausgeloggt.", " s'est déconnecté.", " saiu do jogo.")

        // ---- chat effects (typed as a prefix, e.g. "red:hello") -------------------------------
        @JvmField val YELLOW = LocalizedText("yellow:", "gelb:", "jaune:", "amarelo:")
        // Each chat prefix ends with a colon and differs per language, so recognising one needs
        // the current language's entry. CYAN is the same word in English, French and Portuguese.
        @JvmField val RED = LocalizedText("red:", "rot:", "rouge:", "vermelho:")
        @JvmField val GREEN = LocalizedText("green:", "grün:", "vert:", "verde:")
        @JvmField val CYAN = LocalizedText("cyan:", "blaugrün:", "cyan:", "cyan:")
        @JvmField val PURPLE = LocalizedText("purple:", "lila:", "violet:", "roxo:")
        @JvmField val WHITE = LocalizedText("white:", "weiß:", "blanc:", "branco:")
        // The numbered variants are separate strings, and every language keeps the digit just
        // before the colon.
        @JvmField val FLASH1 = LocalizedText("flash1:", "blinken1:", "clignotant1:", "piscar1:")
        @JvmField val FLASH2 = LocalizedText("flash2:", "blinken2:", "clignotant2:", "piscar2:")
        @JvmField val FLASH3 = LocalizedText("flash3:", "blinken3:", "clignotant3:", "piscar3:")
        @JvmField val GLOW1 = LocalizedText("glow1:", "leuchten1:", "brillant1:", "brilho1:")
        @JvmField val GLOW2 = LocalizedText("glow2:", "leuchten2:", "brillant2:", "brilho2:")
        @JvmField val GLOW3 = LocalizedText("glow3:", "leuchten3:", "brillant3:", "brilho3:")
        @JvmField val WAVE = LocalizedText("wave:", "welle:", "vague:", "onda:")
        @JvmField val WAVE2 = LocalizedText("wave2:", "welle2:", "vague2:", "onda2:")
        @JvmField val SHAKE = LocalizedText("shake:", "schütteln:", "tremble:", "tremer:")
        @JvmField val SCROLL = LocalizedText("scroll:", "scrollen:", "défiler:", "rolar:")
        @JvmField val SLIDE = LocalizedText("slide:", "gleiten:", "glisser:", "deslizar:")

        // ---- the developer console -----------------------------------------------------------
        @JvmField val DEVELOPER_CONSOLE_INTRO = LocalizedText(
            "This is the developer console. To close, press the ` or F12 key on your keyboard.",
            "Das ist die Entwicklerkonsole. Zum Schließen drücke die Taste ` oder F12.",
            "Ceci est la console de développement. Pour la fermer, appuyez sur la touche ` ou F12.",
            "Este é o console de desenvolvedor. Para fechar, pressione a tecla ` ou F12.",
        )

        // Builds a new array on each call holding 16 of the constants, CHECKING_FOR_UPDATES
        // through CONTINUE. SELF, USE, the friend messages and the chat prefixes are not in it.
        @JvmStatic
        fun values(): Array<LocalizedText> = arrayOf(
            CHECKING_FOR_UPDATES, FETCHING_UPDATES, LOADING, LOADING_PLEASE_WAIT, PLEASE_WAIT, PROFILING,
            CHOOSE_OPTION, MORE_OPTIONS, CANCEL, WALK_HERE, FACE_HERE, EXAMINE, ATTACK, TAKE, DROP, CONTINUE,
        )
    }
}

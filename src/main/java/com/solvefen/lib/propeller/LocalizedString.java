/*
 * Turns a string id into fixed, hard-coded text in one of ten languages, with no resource lookup.
 * One shared instance holds the current language: setLanguage writes it and localString reads it.
 * Each lookup switches first on the string id and then on the language. A language with no case of
 * its own for that id gets the English text from the inner default branch.
 */
package com.solvefen.lib.propeller;

/** The class for retrieving localized strings in the SDK programmatically */
public class LocalizedString {
    /** The language set for localization in the SDK */
	private LocalizedStringLanguageEnum currentLanguage;

    /** Supported localization languages */
    private enum LocalizedStringLanguageEnum {
        /**
         * LSLE_EN is never named in a case of localString. It always reaches the inner default
         * branches, which hold the English text.
         */
        LSLE_EN,
        LSLE_PT,
        LSLE_FR,
        LSLE_IT,
        LSLE_DE,
        LSLE_ES,
        LSLE_JA,
        LSLE_KO,
        LSLE_ZH,
        LSLE_RU
    }

    /** Instance holder */
	private static LocalizedString sInstance = null;

    /** Singleton instance getter
     @return singleton
     */
    public static LocalizedString sharedInstance() {
        // The instance is created on first use. Its constructor starts it in English, so until
        // setLanguage is called every lookup returns English.
        if (sInstance == null) {
        	sInstance = new LocalizedString();
        }
        return sInstance;
    }
    
    // PRIVATE
    private LocalizedString() {
		// English is both the starting value and the fallback in setLanguage, so a fresh instance
		// and one given an unknown code behave the same.
		currentLanguage = LocalizedStringLanguageEnum.LSLE_EN;
    }
    
    /** Set the language localization should be according to */
    public void setLanguage(String language) {
    	// Matching is exact and case-sensitive against lowercase two-letter codes, so "PT" or
    	// "pt-BR" fall through to English. The argument must not be null, because equals is called
    	// on it and a null reference throws NullPointerException.
    	if(language.equals("pt")) {
			currentLanguage = LocalizedStringLanguageEnum.LSLE_PT;
    	} else if(language.equals("fr")) {
			currentLanguage = LocalizedStringLanguageEnum.LSLE_FR;
        } else if(language.equals("it")) {
			currentLanguage = LocalizedStringLanguageEnum.LSLE_IT;
        } else if(language.equals("de")) {
			currentLanguage = LocalizedStringLanguageEnum.LSLE_DE;
        } else if(language.equals("es")) {
			currentLanguage = LocalizedStringLanguageEnum.LSLE_ES;
        } else if(language.equals("ja")) {
			currentLanguage = LocalizedStringLanguageEnum.LSLE_JA;
        } else if(language.equals("ko")) {
			currentLanguage = LocalizedStringLanguageEnum.LSLE_KO;
        } else if(language.equals("zh")) {
			currentLanguage = LocalizedStringLanguageEnum.LSLE_ZH;
        } else if(language.equals("ru")) {
			currentLanguage = LocalizedStringLanguageEnum.LSLE_RU;
        } else {
            // An unrecognised code replaces any earlier choice rather than keeping it. For
            // example, setLanguage("ja") then setLanguage("xx") leaves the language as English.
            // "en" also lands here.
            currentLanguage = LocalizedStringLanguageEnum.LSLE_EN;    
        }
    }

    /** Get a localized string by string id
     @param stringID ID of the string to get
     @return localized string
     */
    public String localString(LocalizedStringEnum stringID) {
        // Passes null as the variable. Only the LSE_Connect_Social case reads the variable; every
        // other id ignores it.
        return localString(stringID, null);
    }

    /** Get a localized string by string id with an extra text variable.
     Note: The variable is only used for LSE_Connect_Social.
     @param stringID ID of the string to get
     @param variable Additional variable as string to add to the specified local string
     @return localized string
     */
    public String localString(LocalizedStringEnum stringID, String variable) {
        
        // Stays null when the id has no outer case and reaches the empty outer default. A caller
        // of either overload can therefore get null back.
        String localized = null;
        
        switch (stringID) {
            case LSE_Timeout:
                // There is no LSLE_IT or LSLE_DE case here. After setLanguage("it") or
                // setLanguage("de"), this id returns the English "Timeout".
                switch (currentLanguage) {
                    case LSLE_PT:
                        localized = "Tempo limite";
                        break;
                    case LSLE_FR:
                        localized = "Délai de connexion dépassé";
                        break;
                    case LSLE_ES:
                        localized = "Tiempo de espera";
                        break;
                    case LSLE_JA:
                        localized = "タイムアウト";
                        break;
                    case LSLE_KO:
                        localized = "시간 제한";
                        break;
                    case LSLE_ZH:
                        localized = "超时";
                        break;
                    case LSLE_RU:
                        localized = "тайм-аут";
                        break;
                    default:
                        localized = "Timeout";
                        break;
                }
                break;
            case LSE_Close:
                // Each of the nine non-English languages has its own case here, so only LSLE_EN
                // reaches the default.
                switch (currentLanguage) {
                    case LSLE_PT:
                        localized = "Terminar";
                        break;
                    case LSLE_FR:
                        localized = "Finir";
                        break;
                    case LSLE_ES:
                        localized = "Concluir";
                        break;
                    case LSLE_JA:
                        localized = "竣工";
                        break;
                    case LSLE_KO:
                        localized = "끝내다";
                        break;
                    case LSLE_ZH:
                        localized = "完毕";
                        break;
                    case LSLE_RU:
                        localized = "Конец";
                        break;
                    case LSLE_IT:
                        localized = "Finire";
                        break;
                    case LSLE_DE:
                        localized = "Fertig";
                        break;
                    default:
                        localized = "Close";
                        break;
                }
                break;
            case LSE_Yes:
                switch (currentLanguage) {
                    case LSLE_PT:
                        localized = "Sim";
                        break;
                    case LSLE_FR:
                        localized = "Oui";
                        break;
                    case LSLE_ES:
                        localized = "Sí";
                        break;
                    case LSLE_JA:
                        localized = "はい";
                        break;
                    case LSLE_KO:
                        localized = "네";
                        break;
                    case LSLE_ZH:
                        localized = "对";
                        break;
                    case LSLE_RU:
                        localized = "Да";
                        break;
                    case LSLE_IT:
                        localized = "Sì";
                        break;
                    case LSLE_DE:
                        localized = "Ja";
                        break;
                    default:
                        localized = "Yes";
                        break;
                }
                break;
            case LSE_No:
                // There is no LSLE_IT case, so Italian falls to the default and gets "No". That is
                // also the Spanish text.
                switch (currentLanguage) {
                    case LSLE_PT:
                        localized = "Não";
                        break;
                    case LSLE_FR:
                        localized = "Non";
                        break;
                    case LSLE_ES:
                        localized = "No";
                        break;
                    case LSLE_JA:
                        localized = "ノー";
                        break;
                    case LSLE_KO:
                        localized = "아니";
                        break;
                    case LSLE_ZH:
                        localized = "否";
                        break;
                    case LSLE_RU:
                        localized = "Нет";
                        break;
                    case LSLE_DE:
                        localized = "Nein";
                        break;
                    default:
                        localized = "No";
                        break;
                }
                break;
            // Each branch builds its text by prepending the variable before " - ". For example,
            // after setLanguage("fr"), localString(LSE_Connect_Social, "V") returns "V - Connecter
            // pour jouer avec vos amis".
            case LSE_Connect_Social:
                switch (currentLanguage) {
                    case LSLE_PT:
                        localized = variable + " - Conectar, jogar com seus amigos";
                        break;
                    case LSLE_FR:
                        localized = variable + " - Connecter pour jouer avec vos amis";
                        break;
                    case LSLE_ES:
                        localized = variable + " - Conecte y jugar con tus amigos";
                        break;
                    case LSLE_JA:
                        localized = variable + " - 接続して、お友達と遊びます";
                        break;
                    case LSLE_KO:
                        localized = variable + " - 연결하고 친구와 함께 플레이";
                        break;
                    case LSLE_ZH:
                        localized = variable + " - 连接并与你的朋友一起玩";
                        break;
                    case LSLE_RU:
                        localized = variable + " - Подключите и играть со своими друзьями";
                        break;
                    case LSLE_IT:
                        localized = variable + " - Connetti i giocare con i tuoi amici";
                        break;
                    case LSLE_DE:
                        localized = variable + " - Verbinden, um mit Ihren Freunden zu spielen";
                        break;
                    default:
                        localized = variable + " - Connect to play your friends";
                        break;
                }
                break;
            // All ten languages are covered, with English in the default branch.
            case LSE_Network_Error:
                switch (currentLanguage) {
                    case LSLE_PT:
                        localized = "Carregando cancellar. Por favor tente de novo mais tarde";
                        break;
                    case LSLE_FR:
                        localized = "Chargement annulé. Veuillez réessayer plus tard";
                        break;
                    case LSLE_ES:
                        localized = "Cargando cancelado. Por favor, inténtelo de nuevo más tarde";
                        break;
                    case LSLE_JA:
                        localized = "読み込み中キャンセル. しばらくしてからもう一度お試しください";
                        break;
                    case LSLE_KO:
                        localized = "로드 취소. 나중에 다시 시도 해주십시오";
                        break;
                    case LSLE_ZH:
                        localized = "装载取消. 请稍后再试";
                        break;
                    case LSLE_RU:
                        localized = "Загрузка o\u0442менить. Пожалуйста, повторите попытку позже";
                        break;
                    case LSLE_IT:
                        localized = "Caricamento annullata. Per favore riprova più tardi";
                        break;
                    case LSLE_DE:
                        localized = "Laden abgebrochen. Bitte versuchen Sie es später noch einmal";
                        break;
                    default:
                        localized = "Loading of the multiplayer session took too long due to poor network. Please try again later.";
                        break;
                }
                break;
            case LSE_Tournament_Start:
                // Both tournament ids have a case for every non-English language, so the default
                // is reached only for English.
                switch (currentLanguage) {
                    case LSLE_PT:
                        localized = "Torneio já começou.";
                        break;
                    case LSLE_FR:
                        localized = "Un nouveau tournoi va commencer.";
                        break;
                    case LSLE_ES:
                        localized = "Torneo ha comenzado.";
                        break;
                    case LSLE_JA:
                        localized = "トーナメントが開始されました";
                        break;
                    case LSLE_KO:
                        localized = "대회가 시작되었습니다";
                        break;
                    case LSLE_ZH:
                        localized = "比赛开始";
                        break;
                    case LSLE_RU:
                        localized = "Турнир начался";
                        break;
                    case LSLE_IT:
                        localized = "Un nuovo torneo è iniziato.";
                        break;
                    case LSLE_DE:
                        localized = "Turnier hat begonnen.";
                        break;
                    default:
                        localized = "A new tournament has started.";
                        break;
                }
                break;
            case LSE_Tournament_End_Warn:
                switch (currentLanguage) {
                case LSLE_PT:
                    localized = "Torneio acaba em breve. Jogar muitas vezes!";
                    break;
                case LSLE_FR:
                    localized = "Le tournoi se termine bientôt. Jouez souvent pour grimper dans le classement !";
                    break;
                case LSLE_ES:
                    localized = "Torneo de acabar pronto. Juega a menudo!";
                    break;
                case LSLE_JA:
                    localized = "トーナメントはすぐに終わります。頻繁にプレイ！";
                    break;
                case LSLE_KO:
                    localized = "대회는 곧 끝. 자주 플레이!";
                    break;
                case LSLE_ZH:
                    localized = "比赛即将结束。经常玩！";
                    break;
                case LSLE_RU:
                    localized = "Турнир заканчивается в ближайшее время. Часто Play.";
                    break;
                case LSLE_IT:
                    localized = "Torneo finisce presto. Gioca spesso!";
                    break;
                case LSLE_DE:
                    localized = "Turnier endet bald. Jetzt spielen!";
                    break;
                default:
                    localized = "Tournament is ending soon. Play more to improve your chance of winning!";
                    break;
                }
                break;
            // Any string id not listed above leaves localized as null.
            default:
                break;
        }
        
        // Returns the text for the current language at call time. A later setLanguage call does
        // not change strings already returned.
        return localized;
    }
}

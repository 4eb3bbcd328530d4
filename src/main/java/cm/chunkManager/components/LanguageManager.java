/*
 * Builds, loads and serves the plugin's translated chat messages. On construction it writes ten
 * bundled translation tables to lang/<code>.yml under the plugin data folder. It then reads back
 * every code listed in LANGUAGE_NAMES that has a file, and selects the one named by the config's
 * "language" entry. getMessage looks a key up in the selected table, falls back to the English
 * table when the key is absent, and turns '&' colour codes into section-sign codes; its overload
 * then substitutes %name% placeholders. The languages map and the current selection are shared
 * state that reloadLanguages clears and rebuilds from disk.
 */
package cm.chunkManager.components;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The constructor reads both the plugin data folder and the plugin config, so an instance must be
 * created only once both are available; one instance holds every loaded table.
 */
public class LanguageManager {
    private final JavaPlugin plugin;
    /**
     * Maps a language code to its parsed file. It holds only codes whose file existed and loaded,
     * so it can have fewer entries than LANGUAGE_NAMES, and every key it has is also a
     * LANGUAGE_NAMES key.
     */
    private final Map<String, YamlConfiguration> languages;
    /**
     * The table getMessage reads from. It is null until setLanguage runs, and it stays null if
     * even the English file could not be loaded.
     */
    private YamlConfiguration currentLanguage;
    /**
     * Once set, this is always a key of LANGUAGE_NAMES, because setLanguage replaces any code
     * missing from languages with "en"; getCurrentLanguageName relies on that.
     */
    private String currentLanguageCode;

    /**
     * Fifteen codes with display names written in their own language. loadLanguages tries exactly
     * these codes, so a file placed in lang/ under any other code is never read.
     */
    private static final Map<String, String> LANGUAGE_NAMES = new HashMap<>();
    static {
        LANGUAGE_NAMES.put("en", "English");
        LANGUAGE_NAMES.put("es", "Español");
        LANGUAGE_NAMES.put("fr", "Français");
        LANGUAGE_NAMES.put("de", "Deutsch");
        LANGUAGE_NAMES.put("pt", "Português");
        LANGUAGE_NAMES.put("it", "Italiano");
        LANGUAGE_NAMES.put("ru", "Русский");
        LANGUAGE_NAMES.put("ja", "日本語");
        LANGUAGE_NAMES.put("ko", "한국어");
        LANGUAGE_NAMES.put("zh", "中文");
        // ar, tr, pl, nl and sv have no generator in this class, so they load only if a file for
        // them already exists in lang/.
        LANGUAGE_NAMES.put("ar", "العربية");
        LANGUAGE_NAMES.put("tr", "Türkçe");
        LANGUAGE_NAMES.put("pl", "Polski");
        LANGUAGE_NAMES.put("nl", "Nederlands");
        LANGUAGE_NAMES.put("sv", "Svenska");
    }

    /**
     * Order matters here: files are written before they are read, so on a first run the ten
     * bundled languages already exist when loadLanguages scans the folder.
     */
    public LanguageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.languages = new HashMap<>();
        // This runs on every construction and overwrites the ten bundled files. Hand edits to them
        // survive reloadLanguages but are replaced at the next construction.
        generateDefaultLanguages();
        loadLanguages();
    }

    /**
     * Writes the ten bundled tables in a fixed sequence, with each generator building its own map
     * and handing it to saveLanguageFile. An IOException while saving one file is only logged, so
     * the remaining generators still run.
     */
    private void generateDefaultLanguages() {
        // English
        generateEnglish();

        // Spanish
        generateSpanish();

        // French
        generateFrench();

        // German
        generateGerman();

        // Portuguese
        generatePortuguese();

        // Italian
        generateItalian();

        // Russian
        generateRussian();

        // Japanese
        generateJapanese();

        // Korean
        generateKorean();

        // Chinese
        generateChinese();
    }

    // Writes the given translations to lang/<code>.yml, overwriting any existing file
    private void saveLanguageFile(String langCode, Map<String, String> translations) {
        // The path is relative to the plugin data folder, and langCode is used as the file name
        // unchanged; for example, "pt" becomes lang/pt.yml.
        File langFile = new File(plugin.getDataFolder(), "lang/" + langCode + ".yml");
        // Creates lang/ and the data folder if needed. The boolean result is ignored, so a failure
        // here shows up only as the IOException from save below.
        langFile.getParentFile().mkdirs();

        YamlConfiguration config = new YamlConfiguration();
        // Each entry becomes a top-level key because none of the keys contains '.', which Bukkit
        // treats as a path separator. Keys are written in HashMap iteration order, not in the
        // order of the put calls.
        translations.forEach(config::set);

        try {
            config.save(langFile);
        } catch (IOException e) {
            // The exception stops here after a warning. On a first run this leaves no file, so
            // loadLanguage skips the code and setLanguage falls back to English; on later runs the
            // previous file stays on disk and is loaded instead.
            plugin.getLogger().warning("Failed to save language file: " + langCode);
        }
    }

    /**
     * English is the fallback table for every other language, so it must carry every key any
     * caller asks for; its 39 entries are the full key set.
     */
    private void generateEnglish() {
        Map<String, String> en = new HashMap<>();

        // Values use '&' colour codes and %name% placeholders. getMessage translates the colour
        // codes, and only the two-argument overload fills in the placeholders.
        en.put("no-permission", "&cYou don't have permission to use this command!");
        en.put("config-reloaded", "&aConfiguration reloaded successfully!");
        en.put("chunks-in-queue", "&bChunks in queue: &f%size%");
        en.put("chunks-kept-loaded", "&bChunks kept loaded: &f%size%");
        en.put("online-players", "&bOnline players: &f%count%");
        en.put("total-loaded-chunks", "&bTotal loaded chunks: &f%count%");
        en.put("average-tick-time", "&bAverage tick time: &f%time%ms");
        en.put("heap-memory-usage", "&bHeap memory usage: &f%usage% MB");
        en.put("non-heap-memory-usage", "&bNon-heap memory usage: &f%usage% MB");
        en.put("dynamic-radius", "&bDynamic radius: &f%radius%");
        en.put("maintenance-mode-enabled", "&eMaintenance mode enabled! Radius reduced to %radius%");
        en.put("maintenance-mode-disabled", "&aMaintenance mode disabled! Radius restored to %radius%");
        en.put("maintenance-mode-status", "&eStatus: &f%status% &7| &eRadius: &f%radius%");
        en.put("auto-maintenance-status", "&eAuto-maintenance: &f%auto%");
        en.put("auto-maintenance-toggle", "&eAuto-maintenance %state%");
        en.put("chunk-optimization-complete", "&aChunk optimization complete. Unloaded %unloaded_chunks% chunks.");
        en.put("chunk-load-failed", "&cFailed to load chunk: %chunk%");
        en.put("chunk-unload-failed", "&cFailed to unload chunk: %chunk%");
        en.put("garbage-collection-complete", "&aGarbage collection complete. Freed %freed_memory% MB.");
        en.put("chunk-summary-generated", "&aChunk summary generated.");
        en.put("radius-reduced", "&ePerformance alert: Radius reduced to %radius%");
        en.put("radius-increased", "&aPerformance improved: Radius increased to %radius%");
        en.put("unloaded-chunks", "&bUnloaded chunks: &f%unloaded_chunks%");
        en.put("current-memory-usage", "&bCurrent memory usage: &f%memory_usage% MB");
        en.put("current-average-tick-time", "&bCurrent average tick time: &f%average_tick_time%ms");
        en.put("memory-before-gc", "&bMemory before GC: &f%before_gc% MB");
        en.put("memory-after-gc", "&bMemory after GC: &f%after_gc% MB");
        en.put("freed-memory", "&bFreed memory: &a%freed_memory% MB");
        en.put("world-name", "&bWorld: &f%world%");
        en.put("loaded-chunks", "&bLoaded chunks: &f%count%");
        en.put("active-chunks", "&bActive chunks: &f%active_chunks%");
        en.put("total-entities", "&bTotal entities: &f%total_entities%");
        en.put("total-tile-entities", "&bTotal tile entities: &f%total_tile_entities%");
        en.put("total-players", "&bTotal players: &f%total_players%");
        en.put("total-loaded-entities", "&bTotal loaded entities: &f%total_loaded_entities%");
        en.put("total-tile-entities-world", "&bTotal tile entities in world: &f%total_tile_entities_world%");
        en.put("gui-opened", "&aOpened ChunkManager GUI");
        en.put("heat-map-updated", "&aChunk heat map updated");
        en.put("smart-unload-complete", "&aSmart unloading complete. Unloaded %count% cold chunks");

        // Saved under "en", which is also the code hard-wired into setLanguage and getMessage as
        // the fallback, so the two must stay identical.
        saveLanguageFile("en", en);
    }

    /**
     * Spanish carries the same 39 keys as English, so no lookup in this language needs the English
     * fallback.
     */
    private void generateSpanish() {
        Map<String, String> es = new HashMap<>();

        es.put("no-permission", "&c¡No tienes permiso para usar este comando!");
        es.put("config-reloaded", "&a¡Configuración recargada exitosamente!");
        es.put("chunks-in-queue", "&bChunks en cola: &f%size%");
        es.put("chunks-kept-loaded", "&bChunks mantenidos cargados: &f%size%");
        es.put("online-players", "&bJugadores en línea: &f%count%");
        es.put("total-loaded-chunks", "&bTotal de chunks cargados: &f%count%");
        es.put("average-tick-time", "&bTiempo promedio de tick: &f%time%ms");
        es.put("heap-memory-usage", "&bUso de memoria heap: &f%usage% MB");
        es.put("non-heap-memory-usage", "&bUso de memoria no heap: &f%usage% MB");
        es.put("dynamic-radius", "&bRadio dinámico: &f%radius%");
        es.put("maintenance-mode-enabled", "&e¡Modo de mantenimiento activado! Radio reducido a %radius%");
        es.put("maintenance-mode-disabled", "&a¡Modo de mantenimiento desactivado! Radio restaurado a %radius%");
        es.put("maintenance-mode-status", "&eEstado: &f%status% &7| &eRadio: &f%radius%");
        es.put("auto-maintenance-status", "&eMantenimiento automático: &f%auto%");
        es.put("auto-maintenance-toggle", "&eMantenimiento automático %state%");
        es.put("chunk-optimization-complete", "&aOptimización completa. %unloaded_chunks% chunks descargados.");
        es.put("chunk-load-failed", "&cFallo al cargar chunk: %chunk%");
        es.put("chunk-unload-failed", "&cFallo al descargar chunk: %chunk%");
        es.put("garbage-collection-complete", "&aRecolección de basura completa. %freed_memory% MB liberados.");
        es.put("chunk-summary-generated", "&aResumen de chunks generado.");
        es.put("radius-reduced", "&eAlerta de rendimiento: Radio reducido a %radius%");
        es.put("radius-increased", "&aRendimiento mejorado: Radio aumentado a %radius%");
        es.put("unloaded-chunks", "&bChunks descargados: &f%unloaded_chunks%");
        es.put("current-memory-usage", "&bUso actual de memoria: &f%memory_usage% MB");
        es.put("current-average-tick-time", "&bTiempo promedio actual de tick: &f%average_tick_time%ms");
        es.put("memory-before-gc", "&bMemoria antes de GC: &f%before_gc% MB");
        es.put("memory-after-gc", "&bMemoria después de GC: &f%after_gc% MB");
        es.put("freed-memory", "&bMemoria liberada: &a%freed_memory% MB");
        es.put("world-name", "&bMundo: &f%world%");
        es.put("loaded-chunks", "&bChunks cargados: &f%count%");
        es.put("active-chunks", "&bChunks activos: &f%active_chunks%");
        es.put("total-entities", "&bTotal de entidades: &f%total_entities%");
        es.put("total-tile-entities", "&bTotal de entidades de bloque: &f%total_tile_entities%");
        es.put("total-players", "&bTotal de jugadores: &f%total_players%");
        es.put("total-loaded-entities", "&bTotal de entidades cargadas: &f%total_loaded_entities%");
        es.put("total-tile-entities-world", "&bTotal de entidades de bloque en el mundo: &f%total_tile_entities_world%");
        es.put("gui-opened", "&aGUI de ChunkManager abierta");
        es.put("heat-map-updated", "&aMapa de calor de chunks actualizado");
        es.put("smart-unload-complete", "&aDescarga inteligente completa. %count% chunks fríos descargados");

        saveLanguageFile("es", es);
    }

    /**
     * French has 24 of the 39 English keys. The 15 absent ones, such as "non-heap-memory-usage"
     * and "world-name", resolve through the English fallback, so getMessage("world-name") with
     * French selected returns the English "World: ..." line.
     */
    private void generateFrench() {
        Map<String, String> fr = new HashMap<>();

        fr.put("no-permission", "&cVous n'avez pas la permission d'utiliser cette commande!");
        fr.put("config-reloaded", "&aConfiguration rechargée avec succès!");
        fr.put("chunks-in-queue", "&bChunks en file d'attente: &f%size%");
        fr.put("chunks-kept-loaded", "&bChunks maintenus chargés: &f%size%");
        fr.put("online-players", "&bJoueurs en ligne: &f%count%");
        fr.put("total-loaded-chunks", "&bTotal des chunks chargés: &f%count%");
        fr.put("average-tick-time", "&bTemps de tick moyen: &f%time%ms");
        fr.put("heap-memory-usage", "&bUtilisation mémoire heap: &f%usage% MB");
        fr.put("dynamic-radius", "&bRayon dynamique: &f%radius%");
        fr.put("maintenance-mode-enabled", "&eMode maintenance activé! Rayon réduit à %radius%");
        fr.put("maintenance-mode-disabled", "&aMode maintenance désactivé! Rayon restauré à %radius%");
        fr.put("maintenance-mode-status", "&eStatut: &f%status% &7| &eRayon: &f%radius%");
        fr.put("auto-maintenance-status", "&eMaintenance automatique: &f%auto%");
        fr.put("auto-maintenance-toggle", "&eMaintenance automatique %state%");
        fr.put("chunk-optimization-complete", "&aOptimisation terminée. %unloaded_chunks% chunks déchargés.");
        fr.put("chunk-load-failed", "&cÉchec du chargement du chunk: %chunk%");
        fr.put("chunk-unload-failed", "&cÉchec du déchargement du chunk: %chunk%");
        fr.put("garbage-collection-complete", "&aCollecte des déchets terminée. %freed_memory% MB libérés.");
        fr.put("chunk-summary-generated", "&aRésumé des chunks généré.");
        fr.put("radius-reduced", "&eAlerte performance: Rayon réduit à %radius%");
        fr.put("radius-increased", "&aPerformance améliorée: Rayon augmenté à %radius%");
        fr.put("gui-opened", "&aGUI ChunkManager ouverte");
        fr.put("heat-map-updated", "&aCarte thermique des chunks mise à jour");
        fr.put("smart-unload-complete", "&aDéchargement intelligent terminé. %count% chunks froids déchargés");

        saveLanguageFile("fr", fr);
    }

    /**
     * German defines the same 24 keys as French, so the same 15 keys fall back to English.
     */
    private void generateGerman() {
        Map<String, String> de = new HashMap<>();

        de.put("no-permission", "&cDu hast keine Berechtigung diesen Befehl zu benutzen!");
        de.put("config-reloaded", "&aKonfiguration erfolgreich neu geladen!");
        de.put("chunks-in-queue", "&bChunks in Warteschlange: &f%size%");
        de.put("chunks-kept-loaded", "&bGeladene Chunks: &f%size%");
        de.put("online-players", "&bSpieler online: &f%count%");
        de.put("total-loaded-chunks", "&bGesamte geladene Chunks: &f%count%");
        de.put("average-tick-time", "&bDurchschnittliche Tick-Zeit: &f%time%ms");
        de.put("heap-memory-usage", "&bHeap-Speichernutzung: &f%usage% MB");
        de.put("dynamic-radius", "&bDynamischer Radius: &f%radius%");
        de.put("maintenance-mode-enabled", "&eWartungsmodus aktiviert! Radius reduziert auf %radius%");
        de.put("maintenance-mode-disabled", "&aWartungsmodus deaktiviert! Radius wiederhergestellt auf %radius%");
        de.put("maintenance-mode-status", "&eStatus: &f%status% &7| &eRadius: &f%radius%");
        de.put("auto-maintenance-status", "&eAutomatische Wartung: &f%auto%");
        de.put("auto-maintenance-toggle", "&eAutomatische Wartung %state%");
        de.put("chunk-optimization-complete", "&aOptimierung abgeschlossen. %unloaded_chunks% Chunks entladen.");
        de.put("chunk-load-failed", "&cFehler beim Laden des Chunks: %chunk%");
        de.put("chunk-unload-failed", "&cFehler beim Entladen des Chunks: %chunk%");
        de.put("garbage-collection-complete", "&aSpeicherbereinigung abgeschlossen. %freed_memory% MB freigegeben.");
        de.put("chunk-summary-generated", "&aChunk-Zusammenfassung generiert.");
        de.put("radius-reduced", "&eLeistungswarnung: Radius reduziert auf %radius%");
        de.put("radius-increased", "&aLeistung verbessert: Radius erhöht auf %radius%");
        de.put("gui-opened", "&aChunkManager GUI geöffnet");
        de.put("heat-map-updated", "&aChunk-Heatmap aktualisiert");
        de.put("smart-unload-complete", "&aIntelligentes Entladen abgeschlossen. %count% kalte Chunks entladen");

        saveLanguageFile("de", de);
    }

    /**
     * Portuguese defines the same 24 keys as French; the other 15 come from the English table at
     * lookup time.
     */
    private void generatePortuguese() {
        Map<String, String> pt = new HashMap<>();

        pt.put("no-permission", "&cVocê não tem permissão para usar este comando!");
        pt.put("config-reloaded", "&aConfiguração recarregada com sucesso!");
        pt.put("chunks-in-queue", "&bChunks na fila: &f%size%");
        pt.put("chunks-kept-loaded", "&bChunks mantidos carregados: &f%size%");
        pt.put("online-players", "&bJogadores online: &f%count%");
        pt.put("total-loaded-chunks", "&bTotal de chunks carregados: &f%count%");
        pt.put("average-tick-time", "&bTempo médio de tick: &f%time%ms");
        pt.put("heap-memory-usage", "&bUso de memória heap: &f%usage% MB");
        pt.put("dynamic-radius", "&bRaio dinâmico: &f%radius%");
        pt.put("maintenance-mode-enabled", "&eModo manutenção ativado! Raio reduzido para %radius%");
        pt.put("maintenance-mode-disabled", "&aModo manutenção desativado! Raio restaurado para %radius%");
        pt.put("maintenance-mode-status", "&eStatus: &f%status% &7| &eRaio: &f%radius%");
        pt.put("auto-maintenance-status", "&eManutenção automática: &f%auto%");
        pt.put("auto-maintenance-toggle", "&eManutenção automática %state%");
        pt.put("chunk-optimization-complete", "&aOtimização completa. %unloaded_chunks% chunks descarregados.");
        pt.put("chunk-load-failed", "&cFalha ao carregar chunk: %chunk%");
        pt.put("chunk-unload-failed", "&cFalha ao descarregar chunk: %chunk%");
        pt.put("garbage-collection-complete", "&aColeta de lixo completa. %freed_memory% MB liberados.");
        pt.put("chunk-summary-generated", "&aResumo de chunks gerado.");
        pt.put("radius-reduced", "&eAlerta de desempenho: Raio reduzido para %radius%");
        pt.put("radius-increased", "&aDesempenho melhorado: Raio aumentado para %radius%");
        pt.put("gui-opened", "&aGUI do ChunkManager aberta");
        pt.put("heat-map-updated", "&aMapa de calor dos chunks atualizado");
        pt.put("smart-unload-complete", "&aDescarregamento inteligente completo. %count% chunks frios descarregados");

        saveLanguageFile("pt", pt);
    }

    /**
     * Italian defines the same 24 keys as French; the other 15 come from the English table at
     * lookup time.
     */
    private void generateItalian() {
        Map<String, String> it = new HashMap<>();

        it.put("no-permission", "&cNon hai il permesso di usare questo comando!");
        it.put("config-reloaded", "&aConfigurazione ricaricata con successo!");
        it.put("chunks-in-queue", "&bChunk in coda: &f%size%");
        it.put("chunks-kept-loaded", "&bChunk mantenuti caricati: &f%size%");
        it.put("online-players", "&bGiocatori online: &f%count%");
        it.put("total-loaded-chunks", "&bTotale chunk caricati: &f%count%");
        it.put("average-tick-time", "&bTempo medio tick: &f%time%ms");
        it.put("heap-memory-usage", "&bUtilizzo memoria heap: &f%usage% MB");
        it.put("dynamic-radius", "&bRaggio dinamico: &f%radius%");
        it.put("maintenance-mode-enabled", "&eModalità manutenzione attivata! Raggio ridotto a %radius%");
        it.put("maintenance-mode-disabled", "&aModalità manutenzione disattivata! Raggio ripristinato a %radius%");
        it.put("maintenance-mode-status", "&eStato: &f%status% &7| &eRaggio: &f%radius%");
        it.put("auto-maintenance-status", "&eManutenzione automatica: &f%auto%");
        it.put("auto-maintenance-toggle", "&eManutenzione automatica %state%");
        it.put("chunk-optimization-complete", "&aOttimizzazione completata. %unloaded_chunks% chunk scaricati.");
        it.put("chunk-load-failed", "&cErrore nel caricamento del chunk: %chunk%");
        it.put("chunk-unload-failed", "&cErrore nello scaricamento del chunk: %chunk%");
        it.put("garbage-collection-complete", "&aRaccolta memoria completata. %freed_memory% MB liberati.");
        it.put("chunk-summary-generated", "&aRiepilogo chunk generato.");
        it.put("radius-reduced", "&eAvviso prestazioni: Raggio ridotto a %radius%");
        it.put("radius-increased", "&aPrestazioni migliorate: Raggio aumentato a %radius%");
        it.put("gui-opened", "&aGUI ChunkManager aperta");
        it.put("heat-map-updated", "&aMappa termica chunk aggiornata");
        it.put("smart-unload-complete", "&aScaricamento intelligente completato. %count% chunk freddi scaricati");

        saveLanguageFile("it", it);
    }

    /**
     * Russian defines the same 24 keys as French; the other 15 come from the English table at
     * lookup time.
     */
    private void generateRussian() {
        Map<String, String> ru = new HashMap<>();

        ru.put("no-permission", "&cУ вас нет прав для использования этой команды!");
        ru.put("config-reloaded", "&aКонфигурация успешно перезагружена!");
        ru.put("chunks-in-queue", "&bЧанков в очереди: &f%size%");
        ru.put("chunks-kept-loaded", "&bЧанков загружено: &f%size%");
        ru.put("online-players", "&bИгроков онлайн: &f%count%");
        ru.put("total-loaded-chunks", "&bВсего загружено чанков: &f%count%");
        // Unit suffixes are localised inside the text, but the %time% token stays in Latin letters
        // because placeholder substitution matches it character for character.
        ru.put("average-tick-time", "&bСреднее время тика: &f%time%мс");
        ru.put("heap-memory-usage", "&bИспользование heap памяти: &f%usage% МБ");
        ru.put("dynamic-radius", "&bДинамический радиус: &f%radius%");
        ru.put("maintenance-mode-enabled", "&eРежим обслуживания включен! Радиус уменьшен до %radius%");
        ru.put("maintenance-mode-disabled", "&aРежим обслуживания выключен! Радиус восстановлен до %radius%");
        ru.put("maintenance-mode-status", "&eСтатус: &f%status% &7| &eРадиус: &f%radius%");
        ru.put("auto-maintenance-status", "&eАвто-обслуживание: &f%auto%");
        ru.put("auto-maintenance-toggle", "&eАвто-обслуживание %state%");
        ru.put("chunk-optimization-complete", "&aОптимизация завершена. Выгружено %unloaded_chunks% чанков.");
        ru.put("chunk-load-failed", "&cОшибка загрузки чанка: %chunk%");
        ru.put("chunk-unload-failed", "&cОшибка выгрузки чанка: %chunk%");
        ru.put("garbage-collection-complete", "&aСборка мусора завершена. Освобождено %freed_memory% МБ.");
        ru.put("chunk-summary-generated", "&aСводка по чанкам создана.");
        ru.put("radius-reduced", "&eПредупреждение производительности: Радиус уменьшен до %radius%");
        ru.put("radius-increased", "&aПроизводительность улучшена: Радиус увеличен до %radius%");
        ru.put("gui-opened", "&aGUI ChunkManager открыт");
        ru.put("heat-map-updated", "&aТепловая карта чанков обновлена");
        ru.put("smart-unload-complete", "&aУмная выгрузка завершена. Выгружено %count% холодных чанков");

        saveLanguageFile("ru", ru);
    }

    /**
     * Japanese defines the same 24 keys as French. Placeholders here sit directly against the
     * surrounding text with no spaces, which works because substitution is a plain text
     * replacement.
     */
    private void generateJapanese() {
        Map<String, String> ja = new HashMap<>();

        ja.put("no-permission", "&cこのコマンドを使用する権限がありません！");
        ja.put("config-reloaded", "&a設定が正常に再読み込みされました！");
        ja.put("chunks-in-queue", "&bキュー内のチャンク: &f%size%");
        ja.put("chunks-kept-loaded", "&b読み込み維持チャンク: &f%size%");
        ja.put("online-players", "&bオンラインプレイヤー: &f%count%");
        ja.put("total-loaded-chunks", "&b総読み込みチャンク: &f%count%");
        ja.put("average-tick-time", "&b平均ティック時間: &f%time%ms");
        ja.put("heap-memory-usage", "&bヒープメモリ使用量: &f%usage% MB");
        ja.put("dynamic-radius", "&b動的半径: &f%radius%");
        ja.put("maintenance-mode-enabled", "&eメンテナンスモード有効！半径を%radius%に縮小");
        ja.put("maintenance-mode-disabled", "&aメンテナンスモード無効！半径を%radius%に復元");
        ja.put("maintenance-mode-status", "&eステータス: &f%status% &7| &e半径: &f%radius%");
        ja.put("auto-maintenance-status", "&e自動メンテナンス: &f%auto%");
        ja.put("auto-maintenance-toggle", "&e自動メンテナンス %state%");
        ja.put("chunk-optimization-complete", "&a最適化完了。%unloaded_chunks%個のチャンクをアンロード。");
        ja.put("chunk-load-failed", "&cチャンクの読み込みに失敗: %chunk%");
        ja.put("chunk-unload-failed", "&cチャンクのアンロードに失敗: %chunk%");
        ja.put("garbage-collection-complete", "&aガベージコレクション完了。%freed_memory% MB解放。");
        ja.put("chunk-summary-generated", "&aチャンクサマリーを生成しました。");
        ja.put("radius-reduced", "&eパフォーマンス警告：半径を%radius%に縮小");
        ja.put("radius-increased", "&aパフォーマンス改善：半径を%radius%に拡大");
        ja.put("gui-opened", "&aChunkManager GUIを開きました");
        ja.put("heat-map-updated", "&aチャンクヒートマップを更新しました");
        ja.put("smart-unload-complete", "&aスマートアンロード完了。%count%個のコールドチャンクをアンロード");

        saveLanguageFile("ja", ja);
    }

    /**
     * Korean defines the same 24 keys as French; the other 15 come from the English table at
     * lookup time.
     */
    private void generateKorean() {
        Map<String, String> ko = new HashMap<>();

        ko.put("no-permission", "&c이 명령어를 사용할 권한이 없습니다!");
        ko.put("config-reloaded", "&a설정이 성공적으로 다시 로드되었습니다!");
        ko.put("chunks-in-queue", "&b대기열의 청크: &f%size%");
        ko.put("chunks-kept-loaded", "&b로드 유지 청크: &f%size%");
        ko.put("online-players", "&b온라인 플레이어: &f%count%");
        ko.put("total-loaded-chunks", "&b총 로드된 청크: &f%count%");
        ko.put("average-tick-time", "&b평균 틱 시간: &f%time%ms");
        ko.put("heap-memory-usage", "&b힙 메모리 사용량: &f%usage% MB");
        ko.put("dynamic-radius", "&b동적 반경: &f%radius%");
        ko.put("maintenance-mode-enabled", "&e유지보수 모드 활성화! 반경이 %radius%로 감소");
        ko.put("maintenance-mode-disabled", "&a유지보수 모드 비활성화! 반경이 %radius%로 복원");
        ko.put("maintenance-mode-status", "&e상태: &f%status% &7| &e반경: &f%radius%");
        ko.put("auto-maintenance-status", "&e자동 유지보수: &f%auto%");
        ko.put("auto-maintenance-toggle", "&e자동 유지보수 %state%");
        ko.put("chunk-optimization-complete", "&a최적화 완료. %unloaded_chunks%개 청크 언로드.");
        ko.put("chunk-load-failed", "&c청크 로드 실패: %chunk%");
        ko.put("chunk-unload-failed", "&c청크 언로드 실패: %chunk%");
        ko.put("garbage-collection-complete", "&a가비지 컬렉션 완료. %freed_memory% MB 해제.");
        ko.put("chunk-summary-generated", "&a청크 요약 생성됨.");
        ko.put("radius-reduced", "&e성능 경고: 반경이 %radius%로 감소");
        ko.put("radius-increased", "&a성능 개선: 반경이 %radius%로 증가");
        ko.put("gui-opened", "&aChunkManager GUI 열림");
        ko.put("heat-map-updated", "&a청크 히트맵 업데이트됨");
        ko.put("smart-unload-complete", "&a스마트 언로드 완료. %count%개의 콜드 청크 언로드됨");

        saveLanguageFile("ko", ko);
    }

    /**
     * Chinese defines the same 24 keys as French; the other 15 come from the English table at
     * lookup time.
     */
    private void generateChinese() {
        Map<String, String> zh = new HashMap<>();

        zh.put("no-permission", "&c您没有权限使用此命令！");
        zh.put("config-reloaded", "&a配置重新加载成功！");
        zh.put("chunks-in-queue", "&b队列中的区块: &f%size%");
        zh.put("chunks-kept-loaded", "&b保持加载的区块: &f%size%");
        zh.put("online-players", "&b在线玩家: &f%count%");
        zh.put("total-loaded-chunks", "&b总加载区块: &f%count%");
        // Only the visible text is localised; the placeholder name %time% must stay exactly as in
        // English for getMessage(key, placeholders) to find it.
        zh.put("average-tick-time", "&b平均刻时间: &f%time%毫秒");
        zh.put("heap-memory-usage", "&b堆内存使用: &f%usage% MB");
        zh.put("dynamic-radius", "&b动态半径: &f%radius%");
        zh.put("maintenance-mode-enabled", "&e维护模式已启用！半径减少到%radius%");
        zh.put("maintenance-mode-disabled", "&a维护模式已禁用！半径恢复到%radius%");
        zh.put("maintenance-mode-status", "&e状态: &f%status% &7| &e半径: &f%radius%");
        zh.put("auto-maintenance-status", "&e自动维护: &f%auto%");
        zh.put("auto-maintenance-toggle", "&e自动维护 %state%");
        zh.put("chunk-optimization-complete", "&a优化完成。卸载了%unloaded_chunks%个区块。");
        zh.put("chunk-load-failed", "&c加载区块失败: %chunk%");
        zh.put("chunk-unload-failed", "&c卸载区块失败: %chunk%");
        zh.put("garbage-collection-complete", "&a垃圾回收完成。释放了%freed_memory% MB。");
        zh.put("chunk-summary-generated", "&a区块摘要已生成。");
        zh.put("radius-reduced", "&e性能警告：半径减少到%radius%");
        zh.put("radius-increased", "&a性能改善：半径增加到%radius%");
        zh.put("gui-opened", "&aChunkManager GUI已打开");
        zh.put("heat-map-updated", "&a区块热力图已更新");
        zh.put("smart-unload-complete", "&a智能卸载完成。卸载了%count%个冷区块");

        saveLanguageFile("zh", zh);
    }

    /**
     * Scans by code rather than by listing the folder: each of the 15 LANGUAGE_NAMES codes is
     * tried in turn, and then the configured language is selected.
     */
    private void loadLanguages() {
        File langFolder = new File(plugin.getDataFolder(), "lang");
        // Matters only when no file could be saved; loadLanguage then finds nothing and skips
        // every code.
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        for (String langCode : LANGUAGE_NAMES.keySet()) {
            loadLanguage(langCode);
        }

        // A missing "language" entry means "en". An unknown or unloaded code is handled by
        // setLanguage's fallback; for example, "sv" with no lang/sv.yml selects English and logs a
        // warning.
        String configLang = plugin.getConfig().getString("language", "en");
        setLanguage(configLang);
    }

    /**
     * Adds the code to languages only when lang/<code>.yml exists. An absent file is logged and
     * skipped, which leaves that code unselectable.
     */
    private void loadLanguage(String langCode) {
        File langFile = new File(plugin.getDataFolder(), "lang/" + langCode + ".yml");

        if (!langFile.exists()) {
            plugin.getLogger().info("Generating language file: " + langCode);
            return;
        }

        try {
            // Parses the whole file into memory, so later edits on disk take effect only after
            // reloadLanguages.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(langFile);
            // A later put for the same code replaces the earlier table. reloadLanguages clears the
            // map first, so each code holds only its latest parse.
            languages.put(langCode, config);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load language file: " + langCode);
        }
    }

    /**
     * Switches the table at runtime. A code that is not in languages, whether unknown or whose
     * file did not load, is replaced by "en" instead of failing. The replacement is not itself
     * checked, so if English did not load, currentLanguage becomes null and getMessage returns its
     * "Language not loaded" text.
     */
    public void setLanguage(String langCode) {
        if (!languages.containsKey(langCode)) {
            plugin.getLogger().warning("Language '" + langCode + "' not found. Using English.");
            langCode = "en";
        }

        // Code and table are assigned together, so getCurrentLanguageCode and getMessage always
        // describe the same selection.
        this.currentLanguageCode = langCode;
        this.currentLanguage = languages.get(langCode);
        // The log line uses the display name from LANGUAGE_NAMES; for example, "de" logs
        // "Deutsch".
        plugin.getLogger().info("Language set to: " + LANGUAGE_NAMES.get(langCode));
    }

    /**
     * Lookup order is the current table, then the English table, then the literal "Missing:
     * <key>". The result always has its colour codes translated, so "&aChunk summary generated."
     * becomes the section-sign green code followed by the text.
     */
    public String getMessage(String key) {
        // Reached only before a table is selected or when English could not be loaded; callers
        // then get readable text rather than an exception.
        if (currentLanguage == null) {
            return "Language not loaded: " + key;
        }

        String message = currentLanguage.getString(key);
        // getString returns null for a key absent from this file. That is the normal case for the
        // 15 keys the shorter translations lack.
        if (message == null) {
            // The default argument covers keys missing from English too; for example, the misspelt
            // key "no-permision" returns "Missing: no-permision", which has no '&' and passes
            // through colour translation unchanged.
            message = languages.get("en").getString(key, "Missing: " + key);
        }

        // An '&' followed by a valid colour or format character becomes '§' plus that character;
        // any other '&' is left as typed.
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Substitution happens after colour translation, so '&' codes inside placeholder values are
     * not translated and appear literally. Each map key is wrapped as %key% and every occurrence
     * is replaced; for example, key "radius" with value "6" turns "Radius reduced to %radius%"
     * into "Radius reduced to 6". Tokens with no map entry stay as written.
     */
    public String getMessage(String key, Map<String, String> placeholders) {
        String message = getMessage(key);

        // Entries are applied in map iteration order, so if a value itself contains another
        // %token%, whether that token is substituted depends on that order.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // String.replace treats both the token and the value literally, so characters such as
            // '$' or '\' in a value need no escaping.
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }

        return message;
    }

    /**
     * Null only before setLanguage has run, and the constructor always calls it.
     */
    public String getCurrentLanguageCode() {
        return currentLanguageCode;
    }

    /**
     * The stored code is always a LANGUAGE_NAMES key, so this yields a display name such as
     * "Español".
     */
    public String getCurrentLanguageName() {
        return LANGUAGE_NAMES.get(currentLanguageCode);
    }

    /**
     * Returns a copy of all 15 entries, so callers may change it without touching the static
     * table. It also lists codes that may have no file, and selecting one of those gives English.
     */
    public Map<String, String> getAvailableLanguages() {
        return new HashMap<>(LANGUAGE_NAMES);
    }

    public void reloadLanguages() {
        // Clearing first means a code whose file was deleted since the last load is dropped,
        // rather than surviving from the old map.
        languages.clear();
        loadLanguages();
    }
}

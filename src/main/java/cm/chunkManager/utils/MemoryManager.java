package cm.chunkManager.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bu sınıf, düşük bellek modu için otomatik tespit ve GC tetikleme yöntemleri kullandı. Ayrıca belleğin %85'i aşıldığında düşük bellek moduna giriyoruz
 */
public class MemoryManager {
    
    private final JavaPlugin plugin;
    private final Logger logger;
    private final ChunkDataPool chunkDataPool;
    private final AtomicLong lastGCTime = new AtomicLong(0);
    private final long minGCInterval = 30000; // 30 saniye
    private volatile boolean lowMemoryMode = false;
    private final double lowMemoryThreshold = 0.85; // %85'de düşük bellek modu
    private final double criticalMemoryThreshold = 0.95; // %95'de kritik durum
    
    public MemoryManager(JavaPlugin plugin, int poolSize) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.chunkDataPool = new ChunkDataPool(poolSize);
        
        registerMemoryNotifications();
    }
    
    /**
     * Heap bellek havuzları için kullanım eşiğini ayarlar
     */
    private void registerMemoryNotifications() {
        List<MemoryPoolMXBean> pools = 
                ManagementFactory.getMemoryPoolMXBeans();
        
        for (MemoryPoolMXBean pool : pools) {
            if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported()) {
                long maxMemory = pool.getUsage().getMax();
                if (maxMemory > 0) {
                    // The threshold is set at 85% of each heap pool's max, e.g. a 1000 MB pool
                    // gets 850 MB; pools reporting an undefined max (-1) are skipped.
                    pool.setUsageThreshold((long) (maxMemory * lowMemoryThreshold));
                }
            }
        }
    }
    
    /**
     * Düşük bellek modunda olup olmadığını kontrol eder
     * @return Düşük bellek modunda ise true
     */
    public boolean isLowMemoryMode() {
        return lowMemoryMode;
    }
    
    /**
     * Bellek kullanımını kontrol eder ve gerekirse düşük bellek moduna geçer
     */
    public void checkMemoryStatus() {
        double usagePercentage = getMemoryUsagePercentage();
        
        // The critical branch sets lowMemoryMode on every call and ignores minGCInterval, so each
        // check above 95% runs a full GC.
        if (usagePercentage > criticalMemoryThreshold) {
            // Kritik bellek durumu
            logger.warning("Critical memory usage detected: " + 
                    String.format("%.2f%%", usagePercentage * 100));
            forceGarbageCollection();
            lowMemoryMode = true;
        } else if (usagePercentage > lowMemoryThreshold) {
            // Düşük bellek modu
            if (!lowMemoryMode) {
                logger.info("Entering low memory mode: " + 
                        String.format("%.2f%%", usagePercentage * 100));
                lowMemoryMode = true;
            }
        } else if (lowMemoryMode && usagePercentage < 0.7) {
            // Normal moda dön
            logger.info("Exiting low memory mode: " + 
                    String.format("%.2f%%", usagePercentage * 100));
            lowMemoryMode = false;
        }
    }
    
    /**
     * Bellek kullanım yüzdesini hesaplar
     * @return Bellek kullanım yüzdesi (0.0-1.0)
     */
    public double getMemoryUsagePercentage() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        
        long usedMemory = totalMemory - freeMemory;
        // Uses the heap ceiling rather than the currently committed size, e.g. 1500 MB used of a
        // 2000 MB max gives 0.75 even when only 1600 MB is committed.
        return (double) usedMemory / maxMemory;
    }
    
    /**
     * Çöp toplama işlemini talep eder (sık çalışmasını önlemek için)
     */
    public void requestGarbageCollection() {
        long currentTime = System.currentTimeMillis();
        long lastGC = lastGCTime.get();
        
        // compareAndSet lets only one of several concurrent callers win the same interval; the
        // others skip the GC instead of retrying.
        if (currentTime - lastGC > minGCInterval && 
                lastGCTime.compareAndSet(lastGC, currentTime)) {
            System.gc();
            logger.fine("Garbage collection requested");
        }
    }
    
    /**
     * Çöp toplama işlemini zorunlu olarak çalıştırır
     */
    public void forceGarbageCollection() {
        System.gc();
        System.runFinalization();
        // Recording the time here makes requestGarbageCollection wait a full 30 seconds after a
        // forced run.
        lastGCTime.set(System.currentTimeMillis());
        logger.info("Forced garbage collection executed");
    }
    
    /**
     * ChunkDataPool'u döndürür
     * @return ChunkDataPool nesnesi
     */
    public ChunkDataPool getChunkDataPool() {
        return chunkDataPool;
    }
    
    /**
     * Bellek kullanımı istatistiklerini döndürür
     * @return Bellek istatistikleri
     */
    public MemoryStats getMemoryStats() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;
        
        return new MemoryStats(
                usedMemory / (1024.0 * 1024.0),
                totalMemory / (1024.0 * 1024.0),
                maxMemory / (1024.0 * 1024.0),
                freeMemory / (1024.0 * 1024.0),
                getMemoryUsagePercentage() * 100.0
        );
    }
    
    /**
     * Bellek istatistikleri için veri yapısı
     */
    public static class MemoryStats {
        public final double usedMB;
        public final double totalMB;
        public final double maxMB;
        public final double freeMB;
        public final double usagePercentage;
        
        public MemoryStats(double usedMB, double totalMB, double maxMB, 
                          double freeMB, double usagePercentage) {
            this.usedMB = usedMB;
            this.totalMB = totalMB;
            this.maxMB = maxMB;
            this.freeMB = freeMB;
            this.usagePercentage = usagePercentage;
        }
    }
    
    /**
     * Kaynakları temizler
     */
    public void cleanup() {
        // Only the pool is cleared; the usage thresholds set on the memory pools stay in place.
        chunkDataPool.clear();
    }
}

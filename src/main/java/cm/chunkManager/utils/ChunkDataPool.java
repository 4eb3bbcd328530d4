/*
 * Keeps a thread-safe queue of reusable ChunkData records: callers take one with acquire, fill it
 * with set, and hand it back with release, which clears it before queueing it. The constructor
 * pre-fills half the capacity, and acquire builds new objects whenever the queue is empty. A
 * shared counter records every object built. LocationData is a separate resettable holder that
 * this pool does not queue.
 */
package cm.chunkManager.utils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Chunk;
import org.bukkit.Location;

/**
 * Yeni nesneler oluşturmak yerine ChunkData nesnelerini yeniden kullanan havuz.
 */
public class ChunkDataPool {
    
    private final Queue<ChunkData> pool = new ConcurrentLinkedQueue<>();
    /**
     * Counts both pre-filled and on-demand objects and never decreases, even when release drops an
     * object or clear empties the queue.
     */
    private final AtomicInteger createdCount = new AtomicInteger(0);
    private final int maxPoolSize;
    
    public static class ChunkData {
        public int x, z;
        public String worldName;
        public long timestamp;
        public boolean isActive;
        
        public void reset() {
            x = 0;
            z = 0;
            worldName = null;
            timestamp = 0;
            isActive = false;
        }
        
        /**
         * Stamps the current time and marks the record active, so a reused object carries fresh
         * values rather than those left by reset.
         */
        public void set(Chunk chunk) {
            this.x = chunk.getX();
            this.z = chunk.getZ();
            this.worldName = chunk.getWorld().getName();
            this.timestamp = System.currentTimeMillis();
            this.isActive = true;
        }
        
        public void set(int x, int z, String worldName) {
            this.x = x;
            this.z = z;
            this.worldName = worldName;
            this.timestamp = System.currentTimeMillis();
            this.isActive = true;
        }
    }
    
    public static class LocationData {
        public double x, y, z;
        public String worldName;
        
        public void reset() {
            x = 0;
            y = 0;
            z = 0;
            worldName = null;
        }
        
        public void set(Location location) {
            this.x = location.getX();
            this.y = location.getY();
            this.z = location.getZ();
            this.worldName = location.getWorld().getName();
        }
    }
    
    public ChunkDataPool(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
        
        // Başlangıçta bir miktar nesne oluştur
        for (int i = 0; i < maxPoolSize / 2; i++) {
            // Integer division rounds down, so a maxPoolSize of 10 pre-fills 5 objects and 7
            // pre-fills 3.
            pool.offer(new ChunkData());
            createdCount.incrementAndGet();
        }
    }
    
    /**
     * Pool'dan bir ChunkData nesnesi alır
     * @return Temizlenmiş ChunkData nesnesi
     */
    public ChunkData acquire() {
        ChunkData data = pool.poll();
        // An empty queue is not an error; a fresh object is built and counted instead.
        if (data == null) {
            data = new ChunkData();
            createdCount.incrementAndGet();
        }
        return data;
    }
    
    /**
     * Kullanılan ChunkData nesnesini pool'a geri verir
     * @param data İade edilecek nesne
     */
    public void release(ChunkData data) {
        // A null argument is ignored, and once the queue holds maxPoolSize objects the returned
        // one is dropped without being reset.
        if (data != null && pool.size() < maxPoolSize) {
            data.reset();
            pool.offer(data);
        }
    }
    
    /**
     * Pool'daki mevcut nesne sayısını döndürür
     * @return Pool'daki nesne sayısı
     */
    public int getPoolSize() {
        return pool.size();
    }
    
    /**
     * Oluşturulan toplam nesne sayısını döndürür
     * @return Toplam oluşturulan nesne sayısı
     */
    public int getTotalCreated() {
        return createdCount.get();
    }
    
    /**
     * Pool'u temizler
     */
    public void clear() {
        // Leaves createdCount untouched, so getTotalCreated still reports earlier creations.
        pool.clear();
    }
}

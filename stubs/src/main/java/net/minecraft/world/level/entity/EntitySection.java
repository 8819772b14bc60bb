package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Stand-in for the game's 16x16x16 entity section: the entities in it and its chunk's status. */
public class EntitySection<T extends EntityAccess> {
    private final List<T> storage = new ArrayList<>();
    private Visibility chunkStatus;

    public EntitySection(Visibility chunkStatus) {
        this.chunkStatus = chunkStatus;
    }

    public void add(T entity) {
        storage.add(entity);
    }

    public boolean remove(T entity) {
        return storage.remove(entity);
    }

    public Stream<T> getEntities() {
        return storage.stream();
    }

    public boolean isEmpty() {
        return storage.isEmpty();
    }

    public Visibility getStatus() {
        return chunkStatus;
    }

    /** Returns the status before the change. */
    public Visibility updateChunkStatus(Visibility status) {
        Visibility old = chunkStatus;
        chunkStatus = status;
        return old;
    }
}

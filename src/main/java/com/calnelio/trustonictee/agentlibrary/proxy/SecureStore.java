/*
 * Stores and reads trustlet images and per-trustlet personalisation data through one
 * TrustletStorage, exposed as a lazily created shared instance. Writes and deletes take a UUID and
 * convert it with toString, while loads take the identifier as a string. Callers must therefore
 * pass the same canonical text form to find stored entries.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.content.Context;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SecureStore {

	public final transient TrustletStorage storage;
	
	public static SecureStore instance;
	
	public SecureStore(final Context context) {
		this.storage = TrustletStorage.getInstance(context);
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance, using the context from
	 * AndroidContextResolver.
	 */
	public static synchronized SecureStore getInstance() {
		if (instance == null) {
			instance = new SecureStore(AndroidContextResolver.getContext());
		}
		return instance;
	}
	
	public void store(final UUID id, final byte[] image) throws StorageException {
		storage.insertTrustlet(id.toString(), image);
	}
	
	public void store(final UUID id, final int persoId, final byte[] data) throws StorageException {
		storage.insertPersoData(id.toString(), persoId, data);
	}
	
	public void delete(final UUID id) throws StorageException {
		storage.deleteTrustlet(id.toString());
	}
	
	public Map<Integer, byte[]> loadAll(final String trustletId) throws StorageException {
		return storage.loadAllPersoData(trustletId);
	}
	
	public byte[] load(final String trustletId, final int persoId)
			throws StorageException {
		return storage.loadPersoData(trustletId, persoId);
	}
	
	public byte[] load(final String uuid) throws StorageException {
		return storage.loadTrustlet(uuid);
	}

	public List<String> listIds() throws StorageException {
		return storage.listTrustletUuids();
	}
	
}

/*
 * Resolves a hostname to address strings by racing an A lookup and an AAAA lookup, each on its own
 * thread, and keeping the first non-empty answer. For config.index 1 it asks the device's local
 * DNS server, or falls back to the system resolver when that server is unknown or the API level is
 * below 21. Otherwise config.host is the server. Answers are cached per host and record type in
 * two static TTL caches, and a cache hit is replayed as if its lookup had just finished. resolve()
 * blocks until the race is settled, then getAddresses returns the winner; awaitResults waits for
 * the other lookup's late answer or error.
 */
package com.akamai.android.sdk.net;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

class DnsResolver {
	/**
	 * Shared by every resolver instance; 10 is only the initial map capacity, and stale entries
	 * are never removed, just ignored.
	 */
	private static final LookupCache localDnsCache = new LookupCache(10);
	private static final LookupCache publicDnsCache = new LookupCache(10);

	private final Object lock = new Object();
	private final ConnectionAttempt config;
	private final String hostname;

	/**
	 * Set when one lookup's addresses are taken or when both lookups come back empty.
	 */
	private transient volatile boolean finished;
	private transient volatile boolean resultReady;
	/**
	 * Counts lookups that returned no addresses; reaching 2 ends the race with no addresses.
	 */
	private int completedCount = 0;
	private List addresses;
	/**
	 * The answer from the lookup that lost the race; awaitResults returns it.
	 */
	private List lateAddresses;
	private IOException lookupError;
	/**
	 * Set when the AAAA lookup reports TYPE_NOT_FOUND, so an A answer does not wait for it.
	 */
	private boolean noAaaaRecord;

	public DnsResolver(ConnectionAttempt config, String hostname) {
		this.config = config;
		this.hostname = hostname;
	}

	private static class LookupCache {
		private static final long defaultTtlMillis = TimeUnit.SECONDS.toMillis(20);

		private class CacheKey {
			String host;
			int type;
			CacheKey(String host, int type) {
				this.host = host;
				this.type = type;
			}

			@Override
			public boolean equals(Object o) {
				boolean ret = false;
				if (o != null && o instanceof CacheKey) {
					CacheKey that = (CacheKey)o;
					ret = this.host.equals(that.host) && this.type == that.type;
				}

				return ret;
			}

			@Override
			public int hashCode() {
				// Joins host and type into one string so keys equal under equals hash alike, such
				// as "host/28" for AAAA.
				return (this.host + "/" + this.type).hashCode();
			}
		}

		private class CacheEntry {
			long expiresAt;
			List addresses;
			CacheEntry(List addresses, long expiresAt) {
				this.addresses = addresses;
				this.expiresAt = expiresAt;
			}
		}

		private final ConcurrentHashMap entries;

		LookupCache(int size) {
			entries = new ConcurrentHashMap(size);
		}

		List get(String host, int type) {
			long now = System.currentTimeMillis();
			CacheKey key = new CacheKey(host, type);
			CacheEntry result = (CacheEntry)entries.get(key);
			// Expired entries stay in the map but read as misses; an entry remains valid up to and
			// including its expiry millisecond.
			if (result != null && result.expiresAt >= now) {
				return result.addresses;
			}
			return null;
		}

		void put(String host, int type, List addresses, long ttlMillis) {
			// -1 selects the 20 second default, used when an empty answer is cached for
			// TYPE_NOT_FOUND.
			long actualTtl = ttlMillis == -1 ? defaultTtlMillis : ttlMillis;

			CacheKey key = new CacheKey(host, type);
			CacheEntry entry = new CacheEntry(addresses,
					System.currentTimeMillis() + actualTtl);
			entries.put(key, entry);
		}
	}

	private class LookupTask implements Runnable {
		final String server;
		final int type;
		IOException error;
		int resultCode;
		List results;

		LookupTask(String serverIp, int type) {
			this.server = serverIp;
			this.type = type;
		}

		private void cacheResults(long ttlMillis) {
			// 1: lookup through the local DNS server
			if (config.index == 1) {
				localDnsCache.put(hostname, type, results, ttlMillis);
			} else {
				publicDnsCache.put(hostname, type, results, ttlMillis);
			}
		}

		@Override
		public void run() {
			results = new ArrayList(2);
			try {
				Lookup lookup = new Lookup(hostname, type);
				lookup.setResolver(new SimpleResolver(server));
				Record[] records = lookup.run();

				if (records != null) {
					// Caches for the largest record TTL; TTLs of 60 and 300 seconds give 300,000
					// ms, and an answer whose TTLs are all 0 is not cached.
					long maxTtl = Long.MIN_VALUE;
					for (Record record : records) {
						results.add(record.rdataToString());
						maxTtl = Math.max(maxTtl, record.getTTL());
					}

					if (maxTtl > 0) {
						cacheResults(TimeUnit.SECONDS.toMillis(maxTtl));
					}
				} else {
					resultCode = lookup.getResult();

					if (resultCode == Lookup.HOST_NOT_FOUND) {
						// UnknownHostException is an IOException, so the catch below stores it as
						// this lookup's error and the results stay empty.
						throw new UnknownHostException("Unable to resolve host: " + hostname);
					} else if (resultCode == Lookup.TYPE_NOT_FOUND) {
						cacheResults(-1L);
					}
				}
			} catch (IOException e) {
				this.error = e;
			} finally {
				// Runs even after an error so that the race always hears from both lookups and
				// completedCount can reach 2.
				onLookupResult(this);
			}
		}
	}

	public void resolve() throws IOException {
		int sdkVersion = Build.VERSION.SDK_INT;

		List results = new ArrayList();

		String server = config.host;

		if (config.index == 1) {
			// Use the device's local DNS server; fall back to the system
			// resolver when it's unknown or on API levels below 21.
			server = VocAccelerator.getInstance().getNetUtils().getLocalDns();
			if (server.isEmpty() || sdkVersion < 21) {
				InetAddress[] addrs = InetAddress.getAllByName(hostname);
				if (addrs != null) {
					for (InetAddress addr : addrs) {
						results.add(addr.getHostAddress());
					}
				}
				// This system resolver path returns without setting finished; resultReady lets
				// awaitResults return at once.
				this.addresses = results;
				resultReady = true;
				return;
			}
		}

		List result4a = null, result6a = null;

		if (config.index == 1) {
			// result4a holds the AAAA answer and result6a holds the A answer.
			result4a = localDnsCache.get(hostname, Type.AAAA);
			result6a = localDnsCache.get(hostname, Type.A);
		} else {
			result6a = publicDnsCache.get(hostname, Type.A);
			result4a = publicDnsCache.get(hostname, Type.AAAA);
		}

		// 28: AAAA record (ip v6 address)
		// 1: A record (ipv4 address)

		if (result4a == null) {
			new Thread(new LookupTask(server, Type.AAAA)).start();
		} else {
			LookupTask lookup = new LookupTask(server, Type.AAAA);
			lookup.results = result4a;
			// An empty cached list stands for a cached TYPE_NOT_FOUND, so it signals an absent
			// AAAA record like a live lookup would.
			if (!result4a.isEmpty()) lookup.resultCode = Lookup.SUCCESSFUL;
			else lookup.resultCode = Lookup.TYPE_NOT_FOUND;

			// Runs on the calling thread; for the A type this can block for up to 25 ms waiting
			// for the AAAA answer.
			onLookupResult(lookup);
		}

		if (result6a == null) {
			new Thread(new LookupTask(server, Type.A)).start();
		} else {
			LookupTask lookup = new LookupTask(server, Type.A);
			lookup.results = result6a;
			if (!result6a.isEmpty()) lookup.resultCode = Lookup.SUCCESSFUL;
			else lookup.resultCode = Lookup.TYPE_NOT_FOUND;

			onLookupResult(lookup);
		}

		synchronized (this) {
			// Interrupts are swallowed and the wait goes on until the race is settled; lookup
			// errors surface only through awaitResults.
			while (!finished) {
				try {
					this.wait();
				} catch (InterruptedException ignore) {}
			}
		}
	}

	void onLookupResult(LookupTask lookup) {
		boolean isIpv6 = lookup.type == Type.AAAA;

		if (!lookup.results.isEmpty()) {
			boolean lookupOwnsFinish = false;

			if (!isIpv6) {
				boolean alreadyFinished;
				synchronized (this) {
					alreadyFinished = finished;
				}
				// An A answer waits up to 25 ms so an AAAA answer can win; if AAAA arrives after
				// 10 ms, it takes finished and wakes this thread, and the A answer becomes the
				// late one.
				if (!alreadyFinished) {
					// Lookup is still running; wait for up to 25ms for
					// the AAAA record response before proceeding.
					synchronized (lock) {
						if (!noAaaaRecord) {
							try {
								lock.wait(25);
							} catch (InterruptedException e) {}
						}
					}
				}
			}

			synchronized (this) {
				// The first non-empty answer to reach this block wins; any later one is kept as
				// lateAddresses.
				if (!finished) {
					finished = true;
					lookupOwnsFinish = true;

					addresses = lookup.results;
					notifyAll();
				}
			}

			if (!lookupOwnsFinish) {
				synchronized (this) {
					lateAddresses = lookup.results;
					resultReady = true;
					notifyAll();
				}
			} else {
				// Wakes an A answer still waiting on lock, since AAAA has already won.
				if (isIpv6) synchronized (lock) {
					lock.notifyAll();
				}
			}
		} else {
			if (isIpv6 && lookup.resultCode == Lookup.TYPE_NOT_FOUND) {
				synchronized (lock) {
					noAaaaRecord = true;
					lock.notifyAll();
				}
			}

			synchronized (this) {
				completedCount++;

				resultReady = true;

				// Keeps only the first error reported.
				if (lookupError == null && lookup.error != null) {
					lookupError = lookup.error;
				}

				// Both lookups empty: finished with addresses still null.
				if (completedCount == 2) {
					finished = true;
				}

				notifyAll();
			}
		}
	}

	public List getAddresses() {
		 // Returns an empty list when no lookup supplied addresses.
		 return addresses == null ? new ArrayList(0) : addresses;
	}

	public List awaitResults() throws IOException {
		synchronized (this) {
			while (!resultReady) {
				try {
					this.wait();
				} catch (InterruptedException ignore) {}
			}
		}

		// resultReady comes from a late answer or from an empty lookup; a late list wins, else the
		// first error is thrown, else an empty list is returned.
		List ret = lateAddresses;
		if (ret == null) {
			if (lookupError != null) {
				throw lookupError;
			}
			else {
				ret = new ArrayList(0);
			}
		}

		return ret;
	}
}

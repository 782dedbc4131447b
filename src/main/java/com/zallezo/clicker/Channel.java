/*
 * Pairs a channel id with its display name, orders channels by name, and treats two channels as
 * equal when their non-null ids match.
 */
package com.zallezo.clicker;

public class Channel implements Comparable {

		private String id = null;
		private String name = null;

		public Channel(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public int compareByName(Channel item) {
			return this.getName() != null ? this.getName().compareTo(item.getName()) : 0;
		}

		public String getId() {
			return this.id;
		}

		public String getName() {
			return this.name;
		}

		public int compareTo(Object item) {
			return this.compareByName((Channel)item);
		}

		/**
		 * A null id is never equal, and a non-Channel argument throws ClassCastException.
		 */
		public boolean equals(Object item) {
			return this.getId() != null ? this.getId().equals(((Channel)item).getId()) : false;
		}
	}

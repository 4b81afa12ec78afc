/*
 * Keeps an ArrayList free of duplicates and answers contains and indexOf from a HashMap of element
 * to index. Appends update that map directly, and inserts, set and sort mark it stale. Any other
 * structural change shows as a modCount mismatch, so index() rebuilds the map lazily on the next
 * lookup. fromString reads the toString form back through reflection.
 */
package util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

/**
 * An ordered list without duplicates: adding an element already present changes nothing.
 * contains and indexOf are answered by a hash index of the elements.
 */
public class HashList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the first index of each element; putIfAbsent during a rebuild keeps the earliest
	 * position.
	 */
	private HashMap<Object, Integer> index = new HashMap<Object, Integer>();
	private int indexedModCount = 0;
	/**
	 * Needed because set leaves modCount unchanged, so a count mismatch alone would miss it.
	 */
	private boolean indexValid = true;

	public HashList() {
		super();
	}

	/**
	 * Goes through addAll, so duplicates in the source are dropped: [a, b, a] becomes [a, b].
	 */
	public HashList(Collection<? extends T> c) {
		super();
		addAll(c);
	}

	private HashMap<Object, Integer> index() {
		if (!indexValid || indexedModCount != modCount) {
			index.clear();
			for (int i = 0; i < size(); i++) {
				index.putIfAbsent(get(i), i);
			}
			indexedModCount = modCount;
			indexValid = true;
		}
		return index;
	}

	@Override
	public boolean contains(Object o) {
		return index().containsKey(o);
	}

	@Override
	public int indexOf(Object o) {
		Integer i = index().get(o);
		return (i == null) ? -1 : i;
	}

	@Override
	public int lastIndexOf(Object o) {
		return indexOf(o);
	}

	@Override
	public boolean add(T e) {
		if (contains(e)) {
			return false;
		}
		super.add(e);
		// contains has just brought the index up to date, so one put keeps it exact; resyncing the
		// count avoids a needless rebuild.
		index.put(e, size() - 1);
		indexedModCount = modCount;
		return true;
	}

	@Override
	public void add(int i, T e) {
		if (!contains(e)) {
			super.add(i, e);
			// An insert shifts later positions, so the index is marked stale rather than patched;
			// a duplicate is ignored without any signal.
			indexValid = false;
		}
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		boolean changed = false;
		for (T e : c) {
			changed |= add(e);
		}
		return changed;
	}

	@Override
	public boolean addAll(int i, Collection<? extends T> c) {
		int at = i;
		for (T e : c) {
			if (!contains(e)) {
				add(at++, e);
			}
		}
		// True when at least one element was inserted; elements already present, or repeated in c,
		// are skipped.
		return at != i;
	}

	@Override
	public T set(int i, T e) {
		indexValid = false;
		return super.set(i, e);
	}

	@Override
	public void sort(Comparator<? super T> c) {
		super.sort(c);
		indexValid = false;
	}

	@Override
	public HashList<T> subList(int fromIndex, int toIndex) {
		// A new independent list, not a view: changes to it never reach this list.
		return new HashList<T>(super.subList(fromIndex, toIndex));
	}

	@Override
	public HashList<T> clone() {
		return new HashList<T>(this);
	}

	/**
	 * Reads the form written by toString, "[a, b, c]"; each element is read by the static
	 * fromString(String) of the class, or its valueOf(String).
	 */
	@SuppressWarnings("unchecked")
	public static <T> HashList<T> fromString(String s, Class<T> c) {
		HashList<T> list = new HashList<T>();
		String str = s.trim();
		if (str.startsWith("[")) {
			// Drops the first and last characters, expecting the closing bracket at the end.
			str = str.substring(1, str.length() - 1);
		}
		for (String token : split(str)) {
			if (c == String.class) {
				list.add((T) token);
				continue;
			}
			try {
				Method m;
				try {
					m = c.getMethod("fromString", String.class);
				} catch (NoSuchMethodException e) {
					// Integer has no fromString, so it is read by valueOf: "[1, 2, 2]" gives [1,
					// 2].
					m = c.getMethod("valueOf", String.class);
				}
				list.add((T) m.invoke(null, token));
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("cannot read " + token + " as " + c.getName(), e);
			}
		}
		return list;
	}

	/** Splits at the commas that stand outside any bracket. */
	static ArrayList<String> split(String str) {
		ArrayList<String> tokens = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '[' || ch == '(' || ch == '{') {
				depth++;
			} else if (ch == ']' || ch == ')' || ch == '}') {
				depth--;
			} else if (ch == ',' && depth == 0) {
				tokens.add(str.substring(start, i).trim());
				start = i + 1;
			}
		}
		String last = str.substring(start).trim();
		// "a(1,2), b" splits into "a(1,2)" and "b"; an empty input yields no tokens, but "a,"
		// keeps a trailing empty token.
		if (!last.isEmpty() || !tokens.isEmpty()) {
			tokens.add(last);
		}
		return tokens;
	}

	/** The elements of l1 that l2 holds too, in the order of l1. */
	public static <T> HashList<T> intersection(HashList<T> l1, HashList<T> l2) {
		HashList<T> result = new HashList<T>();
		for (T e : l1) {
			if (l2.contains(e)) {
				result.add(e);
			}
		}
		return result;
	}
}

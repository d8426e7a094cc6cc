package de.ei.eas2.api.v2.rest;

/**
 * Paging and sorting request parameters ("?page=0&size=20&sort=alias,desc"), bound by Spring as a
 * model attribute. Pages count from 0; the sort is never null.
 */
public class Pageable {

	/**
	 * Used when the query omits page or size: the first page of 20 entries.
	 */
	private int page = 0;
	private int size = 20;
	private Sort sort = new Sort();

	public Pageable() {
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public Sort getSort() {
		return sort;
	}

	/**
	 * A null sort is stored as an unsorted one.
	 */
	public void setSort(Sort sort) {
		this.sort = sort == null ? new Sort() : sort;
	}

	/**
	 * Number of entries before this page: page times size.
	 */
	public long getOffset() {
		// Cast before multiplying so the product cannot overflow int, e.g. page 200000000 times
		// size 20 is 4000000000.
		return (long) page * size;
	}
}

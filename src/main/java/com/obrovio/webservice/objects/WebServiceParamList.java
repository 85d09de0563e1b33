/*
 * A Collection of WebServiceParam that passes every operation to an internal ArrayList and adds
 * only a lookup by name. Order and duplicates follow the list, so adding the same name twice keeps
 * both entries.
 */
package com.obrovio.webservice.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class WebServiceParamList implements Collection<WebServiceParam> {

	ArrayList<WebServiceParam> mParams;
	
	public WebServiceParamList()
	{
		mParams = new ArrayList<WebServiceParam>();
	}
	
	/**
	 * Scans in order and returns the first param whose name equals aName, or null when none match.
	 * With duplicate names the later entries are never returned, and a param with a null name
	 * makes the comparison throw.
	 */
	public WebServiceParam getParamByName(String aName)
	{
		for (WebServiceParam param : mParams)
		{
			if (param.getName().equals(aName))
			{
				return param;
			}
		}
		
		return null;
	}

	@Override
	public boolean add(WebServiceParam aParam) {
		return mParams.add(aParam);
	}

	@Override
	public boolean addAll(Collection<? extends WebServiceParam> aParams) {
		return mParams.addAll(aParams);
	}

	@Override
	public void clear() {
		mParams.clear();
	}

	@Override
	public boolean contains(Object aParam) {
		return mParams.contains(aParam);
	}

	@Override
	public boolean containsAll(Collection<?> aParams) {
		return mParams.containsAll(aParams);
	}

	@Override
	public boolean isEmpty() {
		return mParams.isEmpty();
	}

	@Override
	public Iterator<WebServiceParam> iterator() {
		return mParams.iterator();
	}

	@Override
	public boolean remove(Object aParam) {
		return mParams.remove(aParam);
	}

	@Override
	public boolean removeAll(Collection<?> aParams) {
		return mParams.removeAll(aParams);
	}

	@Override
	public boolean retainAll(Collection<?> aParams) {
		return mParams.retainAll(aParams);
	}

	@Override
	public int size() {
		return mParams.size();
	}

	@Override
	public Object[] toArray() {
		return mParams.toArray();
	}

	@Override
	public <T> T[] toArray(T[] aParams) {
		return mParams.toArray(aParams);
	}

}

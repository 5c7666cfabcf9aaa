package com.midaza.gl.data;

import com.midaza.gl.data.impl.CindyDataSource;

public interface IDataSourceFactory {

    /**
     * A data source on the map service that keeps what it loads in the given cache.
     */
    static IDataSource createCindyDataSource(IDataSourceCache cache) {
        return new CindyDataSource(cache);
    }
}

/*
 * Wraps a native recognition engine and hands it, through this wrapper, to every capture service
 * and core API it creates. The static factory loads the native libraries, builds a data source
 * over the app's assets, reads the license from that same source and creates the engine with the
 * assets as its only data source. The object is also its own extended settings, where an external
 * directory can be added as a second data source. After unload the engine and context fields are
 * null.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;

import com.mitavik.mobile.ocr4.AssetDataSource;
import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.DirectoryDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class EngineImpl extends Engine implements Engine.EngineSettings {
    
    /**
     * Null after unload, which makes a second unload call do nothing.
     */
    private com.mitavik.mobile.ocr4.Engine engine;
    private Context context;
    /**
     * Kept so setExternalAssetsPath can rebuild the source list with the assets always first.
     */
    private DataSource assetDataSource;
    private static final String ARGUMENT_CALLBACK_IS_NULL_MESSAGE = "Argument 'callback' is null";

    /**
     * Last path given to setExternalAssetsPath; null means the engine reads from assets only.
     */
    private String resourcesPath = null; 

    private EngineImpl(Context context, com.mitavik.mobile.ocr4.Engine engine, DataSource assetsDataSource) {
        this.context = context;
        this.engine = engine;
        this.assetDataSource = assetsDataSource;
        
    }

    static Engine create(Context context, String licenseFileName) throws IOException, LicenseException {
        // A null name is rejected before any native library is loaded.
        if (licenseFileName == null) {
            throw new IllegalArgumentException("Argument 'licenseFileName' is null");
        }

        com.mitavik.mobile.ocr4.Engine.loadNativeLibrary();
        System.loadLibrary("mitavik-mi-sdk");

        AssetDataSource assetDataSource = new AssetDataSource(context.getAssets());
        final List<DataSource> dataSources = new ArrayList<DataSource>();
        dataSources.add(assetDataSource);

        FileLicense licenseLoader = new FileLicense(assetDataSource, licenseFileName);

        Protection.SetFilesDir(context);
        // At this point the engine's data source list holds only the asset source.
        com.mitavik.mobile.ocr4.Engine engine = com.mitavik.mobile.ocr4.Engine.createInstance(context, dataSources, licenseLoader);

        return new EngineImpl(context, engine, assetDataSource);
    }

    @Override
    public void unload() {
        if (engine != null) {
            // The static destroy call takes no instance, so the field is cleared here to mark this
            // wrapper as unloaded.
            com.mitavik.mobile.ocr4.Engine.destroyInstance();
            engine = null;
            context = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
    }

    /**
     * Returns null once unload has run.
     */
    com.mitavik.mobile.ocr4.Engine instance() {
        return engine;
    }

    @Override
    public ITextCaptureService createTextCaptureService(ITextCaptureService.Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException(ARGUMENT_CALLBACK_IS_NULL_MESSAGE);
        }
        return new TextCaptureService(context, this, callback);
    }
    
    @Override
    public IDataCaptureService createDataCaptureService(String profile, IDataCaptureService.Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException(ARGUMENT_CALLBACK_IS_NULL_MESSAGE);
        }
        // A bad profile scheme is rethrown as IllegalArgumentException, keeping only its message.
        try {
            return new DataCaptureService(context, this, profile, callback);
        } catch (DataCaptureService.BadSchemeException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public IRecognitionCoreAPI createRecognitionCoreAPI() {
        return new RecognitionCoreAPI(this);
    }

    @Override
    public IImageCaptureService createImageCaptureService(IImageCaptureService.Callback callback) {
        return new ImageCaptureService(context, this, callback);
    }

    @Override
    public com.mitavik.mobile.rtr.IImagingCoreAPI createImagingCoreAPI() {
        return new ImagingCoreAPI(this);
    }

    @Override
    public IDataCaptureCoreAPI createDataCaptureCoreAPI() {
        return new DataCaptureCoreAPI(this);
    }

    @Override
    public EngineSettings getExtendedSettings() {
        return this;
    }

    @Override
    public String getExternalAssetsPath() {
        return resourcesPath;
    }

    @Override
    public void setExternalAssetsPath(String _resourcesPath) {
    	// Each call rebuilds the whole list, so passing null drops a directory added earlier:
    	// set("/x") then set(null) leaves only the assets.
    	final List<DataSource> dataSources = new ArrayList<DataSource>();
    	dataSources.add(this.assetDataSource);
    	if (_resourcesPath != null)
    		dataSources.add(new com.mitavik.mobile.ocr4.DirectoryDataSource(_resourcesPath));
    	engine.setDataSources(dataSources);
    	// Stored only after setDataSources returns, so if that call throws the getter still
    	// reports the old path.
    	resourcesPath = _resourcesPath;
    }

	@Override
	public DataCapture.DataScheme[] getDataSchemesForProfile(String profile) {
		// Answered from static listings; the engine is not consulted.
		return DataSchemesListings.getDataSchemesForProfile(profile);
	}

}

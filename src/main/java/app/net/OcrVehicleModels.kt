package app.net

import android.content.Context
import app.image.SdkModelLoader
import com.garvorix.max_library.base.GarvoRixMax

/**
 * The models of an OCR library product (plate, VIN, vehicle licence), with the SDK token:
 * SdkModelLoader (<externalCacheDir>/<modelCode>.pb, fetched again when the version changes).
 */
object OcrVehicleModels {

    /**
     * Asks for the product's models and downloads each; onModel gets every model's file and code
     * (cached ones at once), onError the failure of the list request.
     */
    @JvmStatic
    fun loadModels(context: Context, productCode: String, onModel: (path: String, code: String) -> Unit,
                   onError: (code: String, msg: String) -> Unit) =
        SdkModelLoader.load(context, GarvoRixMax.token, productCode, onModel) { code, msg -> onError(code ?: "", msg ?: "") }

}

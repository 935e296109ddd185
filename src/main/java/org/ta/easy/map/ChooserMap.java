/*
 * Picks the map background for a GoogleMap from a MapType and applies it. The MapType comes either
 * directly or from TaxiServiceSettings, which can also supply a personal tile URL. chooserMap()
 * switches on the type and calls one private helper. Google() keeps the normal Google map. Each
 * other helper turns the Google base map off and adds a tile overlay built from a tile size and a
 * tile source.
 */
package org.ta.easy.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.ta.easy.instances.TaxiServiceSettings;

public class ChooserMap {

    private GoogleMap mGoogleMap;

    private MapType mMapType;
    /**
     * Tile URL used only by the OSMPERSONAL case; the MapType-only constructor leaves it null.
     */
    private String mMapTile;

    public ChooserMap(GoogleMap googleMap, MapType mapType){
        mGoogleMap = googleMap;
        mMapType = mapType;
    }

    public ChooserMap(GoogleMap googleMap, TaxiServiceSettings taxiServiceSettings){
        mGoogleMap = googleMap;
        mMapType = taxiServiceSettings.getMapType();
        mMapTile = taxiServiceSettings.getMapTilesUrl();

    }

    /**
     * mMapType must be non-null, since switching on a null enum throws NullPointerException; any
     * type not listed falls to the normal Google map.
     */
    public void chooserMap(){
        switch (mMapType) {
            case VISICOM:
                Visicom();
                break;
            case YANDEX:
            // YANDEX shares the OSM branch, so both get the same 512-pixel OSMTILES overlay.
            case OSM:
                OpenStreet();
                break;
            case OSMPERSONAL:
                OpenStreetPersonal();
                break;
            case OSMCUSTOMTILE:
                OpenStreetCustom();
                break;
            default:
                Google();
                break;
        }
    }

    private void Google(){
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private void Visicom(){
        // MAP_TYPE_NONE hides Google's own tiles so only the overlay is drawn.
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        UrlTileProviderVisicom tileProviderVisicom
                = new UrlTileProviderVisicom(256, 256, Tiles.VISICOM);
        mGoogleMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(new CanvasTileProvider(tileProviderVisicom)));
    }

    private void OpenStreet(){
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        UrlTileProviderCustom uTileProviderCustom
                = new UrlTileProviderCustom(512, 512, org.ta.easy.map.Tiles.OSMTILES);
        mGoogleMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(uTileProviderCustom));
    }

    private void OpenStreetCustom(){
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        // Fixed URL template whose {z}, {x} and {y} placeholders are the zoom and tile
        // coordinates.
        String mapUrl = "http://tiles.example:8061/hot/{z}/{x}/{y}.png";
        UrlTileProviderCustom uTileProviderCustom
                = new UrlTileProviderCustom(512, 512, mapUrl);
        mGoogleMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(uTileProviderCustom));
    }

    private void OpenStreetPersonal(){
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        UrlTileProviderCustom uTileProviderCustom = new UrlTileProviderCustom(512,512, mMapTile);
        mGoogleMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(uTileProviderCustom));
    }

}

/*
 * Shows a three-column grid of hard-coded radio stations and plays the selected stream in an
 * ExoPlayer owned by the activity. onCreate starts AudioService, connects a RadioAdapter that
 * reports taps back to this activity through OnRadioClickListener, and binds the player to the
 * PlayerView. A tap goes through onRadioClick to playRadioStation and updateStationName; the
 * player view and the station-name text are shown alternately. The texts, the play state and the
 * stream address are saved in onSaveInstanceState and replayed in onRestoreInstanceState. The
 * player is released in onDestroy, and the back key and the exit menu item both stop the service.
 */
package com.welrimex.wilsoft

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.ui.PlayerView

class MainActivity : AppCompatActivity(), OnRadioClickListener {

    /**
     * This field and the three below are assigned only in onCreate; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var radioAdapter: RadioAdapter
    private lateinit var nowPlayingText: TextView
    private lateinit var nowPlayingDescription: TextView
    /**
     * Each activity instance creates its own player, and this instance's onDestroy releases it.
     */
    private lateinit var exoPlayer: SimpleExoPlayer

    /**
     * setContentView must come before every findViewById. The player is built here because
     * onRestoreInstanceState, which the framework calls later, uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Inicia el servicio de fondo
        startAudioService()

        // Inicializar vistas
        nowPlayingText = findViewById(R.id.now_playing_text)
        // Each station entry holds a name, a stream URL, a drawable and a description line, and
        // the order of the list is the order of the grid.
        nowPlayingDescription = findViewById(R.id.now_playing_description)

        // Crear la lista de emisoras de radio
        val radioStations = listOf(
            RadioStation("Sendero", "https://radio.example:8040/stream", R.drawable.radiosendero, "Contactenos | +595900000001"),
            RadioStation("Piedra Viva", "https://radio.example:8034/stream", R.drawable.piedraviva, "Central | +595900000002"),
            RadioStation("FM del Rey", "https://radio.example:8006/stream", R.drawable.fmdelrey, "Central | +595900000003"),
            RadioStation("La Voz de la Verdad", "https://radio.example:8114/stream", R.drawable.lavozdelaverdad, "Caaguazú | +595900000004"),
            RadioStation("Tesaperā", "https://radio.example:8118/stream", R.drawable.tesapera, "Santa Rita | +595900000005"),
            RadioStation("Puerta del Cielo", "https://radio.example:8098/stream", R.drawable.puertadelcielo, "Villeta | +595900000006"),
            RadioStation("Trompeta Final", "https://radio.example:8016/stream", R.drawable.trompetafinal, "San Pedro | +595900000007"),
            RadioStation("Señal de Dios", "https://radio.example:8012/stream", R.drawable.senhaldedios, "Nueva Colombia | +595900000008"),
            RadioStation("Gracia Divina", "https://radio.example:8102/stream", R.drawable.graciadivina, "Yataity del Norte | +595900000009"),
            RadioStation("Agape", "https://radio.example:8066/stream", R.drawable.agape, "Yby Ja´u | +595900000010"),
            RadioStation("Arbol de Vida", "https://radio.example:8074/stream", R.drawable.arboldevida, "Sin Información"),
            RadioStation("Ala Celestial", "https://radio.example:8104/stream", R.drawable.alacelestial, "Llamanos o escribinos +595900000001"),
            RadioStation("Nuevo Horizonte", "https://radio.example:8024/stream", R.drawable.nuevohorizonte, "Capiovi | +549000000011"),
            RadioStation("Portal del Cielo", "https://radio.example:8110/stream", R.drawable.portaldelclielo, "Ciudad del Este | +595900000012"),
            RadioStation("La Voz del Norte", "https://radio.example:8000/stream", R.drawable.lavozdelnorte, "Concepción | +595900000013"),
            RadioStation("Alfa y Omega", "https://radio.example:8042/stream", R.drawable.alfayomega, "Jesus | +595900000014"),
            RadioStation("La voz de Dios", "https://radio.example:8064/stream", R.drawable.lavozdedios, "Ciudad del Este | +595900000015"),
            RadioStation("Estrella del Oriente", "https://radio.example:8052/stream", R.drawable.estrelladeloriente, "Canindeyu | +595900000016"),
            RadioStation("Fuente de Gloria", "https://radio.example:8072/stream", R.drawable.fuentedegloria, "Villa Choferes del Chaco | +595900000017"),
            RadioStation("Senda Estrecha", "https://radio.example:8060/stream", R.drawable.sendaestrecha, "Atongue–Tava'i | +595900000018"),
            RadioStation("Futuro Celestial", "https://radio.example:8096/stream", R.drawable.futurocelestial, "Guaira | +595900000019"),
            RadioStation("Vida Nueva", "https://radio.example:8094/stream", R.drawable.vidanueva, "Canindeyu | +595900000020"),
            RadioStation("Agua Viva", "https://radio.example:8008/stream", R.drawable.aguaviva, "Encarnación | +595900000021"),
            RadioStation("Bendición del Este", "https://radio.example:8022/stream", R.drawable.bendiciondeleste, "Caazapa | +595900000022"),
            RadioStation("Manantial de Vida", "https://radio.example:8044/stream", R.drawable.manantialdevida, "Canindeyu | +595900000023"),
            RadioStation("Sendero de la Vida", "https://radio.example:8020/stream", R.drawable.senderodelavida, "Pirapey km53 | +595900000024"),
            RadioStation("Atalaya", "https://radio.example:8048/stream", R.drawable.atalaya, "Concepción | +595900000025"),
            RadioStation("Paz de Dios", "https://radio.example:8100/stream", R.drawable.pazdedios, "Alto Paraguay | +595900000026"),
            RadioStation("Rescatando Almas para Cristo", "https://radio.example:8058/stream", R.drawable.rescatandoalmasparacristo, "Ciudad del Este | +595900000027"),
            RadioStation("Tierra prometida", "https://radio.example:8092/stream", R.drawable.tierraprometida, "Caaguazu | +595900000028"),
            RadioStation("Luz del Mundo", "https://radio.example:8050/stream", R.drawable.luzdelmundo, "Alto Parana | +595900000029"),
            RadioStation("Radio Cristal", "https://radio.example:8068/stream", R.drawable.cristal, "San pedro | +595900000030"),
            RadioStation("Luz y Vida", "https://radio.example:8054/stream", R.drawable.luzyvida, "Misiones | +595900000031"),
            RadioStation("Nativa", "https://radio.example:8004/stream", R.drawable.nativa, "Cordillera | +595900000032"),
            RadioStation("Nueva Jerusalen", "https://radio.example:8014/stream", R.drawable.nuevajerusalen, "Ñeembucú | +595900000033"),
            RadioStation("Tiempo de Alerta", "https://radio.example:8090/stream", R.drawable.tiempodealerta, "Alto Parana | +595900000034"),
            RadioStation("Sion Celestial", "https://radio.example:8062/stream", R.drawable.sioncelestial, "Presidente Hayes | +595900000035"),
            RadioStation("Camino a la Verdad", "https://radio.example:8032/stream", R.drawable.caminoalaverdad, "San Pedro | +595900000036"),
            RadioStation("Manantial", "https://radio.example:8038/stream", R.drawable.manantial, "Capi’ibary | +595900000037"),
            RadioStation("Surdeste", "https://radio.example:8002/stream", R.drawable.surdeste, "Triunfo km9 | +595900000038"),
        )

        // Crear el adaptador y establecerlo en la vista de lista
        radioAdapter = RadioAdapter(radioStations, this)

        // Referencia a las vistas en el layout
        val radioListRecyclerView = findViewById<RecyclerView>(R.id.radio_list)

        // Configuración de la lista
        radioListRecyclerView.layoutManager = LinearLayoutManager(this)
        radioListRecyclerView.adapter = radioAdapter

        // Cambiar a un GridLayoutManager con tres columnas
        val gridLayoutManager = GridLayoutManager(this, 3)
        // The grid manager replaces the linear one set above, so stations appear in rows of three.
        // Reassigning the same adapter keeps its data.
        radioListRecyclerView.layoutManager = gridLayoutManager
        radioListRecyclerView.adapter = radioAdapter

        // Crear y configurar el reproductor de medios (ExoPlayer)
        exoPlayer = SimpleExoPlayer.Builder(this).build()

        // Vincula el reproductor con la vista PlayerView
        val playerView = findViewById<PlayerView>(R.id.player_view)
        // The PlayerView shows the playback controls for this player.
        playerView.player = exoPlayer
    }

    /**
     * RadioAdapter calls this when a row is tapped. The description becomes visible. The name text
     * is updated too, but playRadioStation hides that view, so the name only shows again if
     * visibility is later switched to false.
     */
    override fun onRadioClick(station: RadioStation) {
        // Obtener el nombre y descripción de la emisora de radio seleccionada
        val radioName = station.name
        val radioDescription = station.description

        // Actualizar solo el campo de descripción
        nowPlayingDescription.text = radioDescription
        nowPlayingDescription.visibility = View.VISIBLE

        // Reproducir la emisora de radio seleccionada
        playRadioStation(station.url)
        // Actualiza el TextView con el nombre de la emisora de radio
        updateStationName(radioName)
    }

    /**
     * Each call builds a new source and hands it to setMediaSource, which replaces whatever was
     * playing. For example, tapping a second station stops the first stream, and the second one
     * starts as soon as it has buffered.
     */
    private fun playRadioStation(streamUrl: String?) {
        // Crear un MediaItem con la URL de la emisora de radio
        val mediaItem = MediaItem.fromUri(Uri.parse(streamUrl))

        // Create a MediaSource using DefaultMediaSourceFactory
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
        // DefaultMediaSourceFactory picks the source type from the URI of the MediaItem.
        val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)

        exoPlayer.setMediaSource(mediaSource)
        exoPlayer.prepare()
        // With playWhenReady set, playback begins by itself once prepare has loaded enough data.
        exoPlayer.playWhenReady = true

        // Hacer visible el reproductor y ocultar el nombre
        setPlayerVisibility(true)
    }

    /**
     * The two views are mutually exclusive: true shows the player and removes the name text from
     * layout, false does the opposite.
     */
    private fun setPlayerVisibility(isVisible: Boolean) {
        val playerView = findViewById<PlayerView>(R.id.player_view)

        playerView.visibility = if (isVisible) View.VISIBLE else View.GONE
        nowPlayingText.visibility = if (isVisible) View.GONE else View.VISIBLE
    }

    /**
     * The "Sonando ahora:" prefix is stored along with the name, so the saved and restored text
     * already includes it.
     */
    private fun updateStationName(stationName: String) {
        nowPlayingText.text = "Sonando ahora: $stationName"
    }

    /**
     * Five keys are written here, and onRestoreInstanceState reads them back by the same names.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Guardar los estados importantes aquí
        outState.putString("nowPlayingText", nowPlayingText.text.toString())
        outState.putString("nowPlayingDescription", nowPlayingDescription.text.toString())
        // The key is named for visibility but holds isPlaying, so a paused or buffering player is
        // saved as false and the name text is shown after restore.
        outState.putBoolean("playerVisibility", exoPlayer.isPlaying)
        outState.putLong("exoPlayerPosition", exoPlayer.currentPosition)
        // This stays null when no station has been played, and that null decides whether playback
        // is resumed on restore.
        outState.putString("exoPlayerCurrentMediaItem", exoPlayer.currentMediaItem?.localConfiguration?.uri?.toString())
    }

    /**
     * The framework calls this after onStart, and only when a saved bundle exists, so the views
     * and the new player from onCreate are ready.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restaurar el estado guardado
        val savedText = savedInstanceState.getString("nowPlayingText")
        val savedDescription = savedInstanceState.getString("nowPlayingDescription")
        nowPlayingText.text = savedText
        nowPlayingDescription.text = savedDescription

        val isPlayerVisible = savedInstanceState.getBoolean("playerVisibility")
        // If playback was running, the player view is shown; otherwise the name text is shown.
        // playRadioStation below forces the player view visible again whenever an address was
        // saved.
        setPlayerVisibility(isPlayerVisible)

        // Restaurar el estado del reproductor
        val savedPosition = savedInstanceState.getLong("exoPlayerPosition")
        val savedMediaItem = savedInstanceState.getString("exoPlayerCurrentMediaItem")
        // Playback is restored only when a stream address was saved. Otherwise the new player
        // stays idle.
        if (savedMediaItem != null) {
            playRadioStation(savedMediaItem)
            // The position is in milliseconds and is applied after prepare, on the freshly set
            // source.
            exoPlayer.seekTo(savedPosition)
        }
    }

    /**
     * Once released, the player cannot be used again; a new activity instance builds a new one.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Liberar el reproductor cuando la actividad se destruye
        exoPlayer.release()
    }

    private fun startAudioService() {
        val serviceIntent = Intent(this, AudioService::class.java)
        // ContextCompat calls startForegroundService on API 26 and later and startService below
        // that, and AudioService answers by calling startForeground.
        ContextCompat.startForegroundService(this, serviceIntent)
    }

    /**
     * Leaving with the back key also stops the service, which removes its ongoing notification.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Log.d("MainActivity", "onBackPressed called")
        stopAudioService()
        finish() // Cierra la actividad actual
    }

    /**
     * Stopping the service destroys it, so the foreground notification goes away with it.
     */
    private fun stopAudioService() {
        val serviceIntent = Intent(this, AudioService::class.java)
        stopService(serviceIntent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // The returned value is whatever the superclass decides about showing the menu.
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * There are three handled items: the share item opens a chooser with plain text, the developer
     * item shows a long toast, and the exit item shuts everything down. Any other ID falls through
     * to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.compartir -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Compartir con amigos para descargar desde GooglePlay  https://play.google.com/store/apps/details?id=com.welrimex.wilsoft")
                sendIntent.type = "text/plain"
                // A null title lets the system use its default chooser heading.
                val shareIntent = Intent.createChooser(sendIntent, null)
                startActivity(shareIntent)
            }
            R.id.programador -> Toast.makeText(this, "Una programación más de desarrollador.example", Toast.LENGTH_LONG).show()
            R.id.exit -> {
                super.onBackPressed()
                Log.d("MainActivity", "onBackPressed called")
                stopAudioService()
                finish() // Cierra la actividad actual
                // This ends the whole app process at once, including any stream still playing in
                // it.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }
}

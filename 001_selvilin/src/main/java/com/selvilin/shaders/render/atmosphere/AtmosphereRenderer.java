/*
 * Builds and draws a full-screen atmospheric composite from a lazily created singleton. Each
 * frame, beginFrame captures the projection, the view matrix, the sun direction and colour, the
 * sky colour, rain and fog distances into fields. execute then packs those fields, plus values
 * chosen by the quality preset, into a 224-byte uniform block and draws one triangle that reads
 * scene colour and depth into the output target. execute draws only after a beginFrame call that
 * got past its early return, and a later call that bails blocks it again. close releases the GPU
 * objects and drops the singleton, so the next get starts fresh.
 */
package com.selvilin.shaders.render.atmosphere;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.selvilin.shaders.config.ShaderQualityPreset;
import com.selvilin.shaders.render.sky.CustomCelestials;
import com.selvilin.shaders.runtime.ShaderPipelines;
import com.selvilin.shaders.runtime.ShaderRuntime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Full-screen atmospheric composite pass.
 *
 * <p>Gathers per-frame camera, sun, sky and fog state, uploads it as a uniform block and draws a
 * depth-aware composite of the scene color into an output target.</p>
 */
public final class AtmosphereRenderer {

	/**
	 * Two 4x4 float matrices (2 × 64 = 128 bytes) plus six vec4 rows (6 × 16 = 96 bytes) give 224,
	 * matching the layout written by upload.
	 */
	private static final int PARAM_BYTES = 224;
	private static final Vector3f WORLD_UP = new Vector3f( 0.0F, 1.0F, 0.0F );
	private static AtmosphereRenderer instance;

	/**
	 * Direct, native-order buffer reused for every upload, so no per-frame allocation is needed.
	 */
	private final ByteBuffer uploadBuffer = ByteBuffer.allocateDirect( PARAM_BYTES ).order( ByteOrder.nativeOrder() );
	private final Matrix4f projection = new Matrix4f();
	private final Matrix4f inverseProjection = new Matrix4f();
	private final Matrix4f modelView = new Matrix4f();
	private final Vector3f sunDirection = new Vector3f( 0.0F, 1.0F, 0.0F );
	private final Vector3f sunDirectionView = new Vector3f( 0.0F, 1.0F, 0.0F );
	private final Vector3f upDirectionView = new Vector3f( 0.0F, 1.0F, 0.0F );
	private final Vector3f skyColor = new Vector3f( 0.58F, 0.68F, 0.86F );
	private final Vector3f sunColor = new Vector3f( 1.0F, 0.86F, 0.62F );
	/**
	 * Scratch vector that holds the fog colour for the sky blend without allocating each frame.
	 */
	private final Vector3f fallbackSkyColor = new Vector3f();

	private GpuBuffer paramsBuffer;
	private GpuBufferSlice paramsSlice;
	private GpuSampler linearSampler;
	private GpuSampler depthSampler;
	/**
	 * Gate for canExecute. It is set true only at the end of beginFrame, and false when beginFrame
	 * returns early.
	 */
	private boolean preparedThisFrame;
	/**
	 * Screen size is kept at least 1, both here and when read from the main target.
	 */
	private int screenWidth = 1;
	private int screenHeight = 1;
	private float sunVisibility = 1.0F;
	private float rainFactor = 0.0F;
	private float renderDistanceStart = 128.0F;
	private float renderDistanceEnd = 192.0F;
	private float skyFogEnd = 192.0F;
	private float environmentalFogEnd = 192.0F;

	private AtmosphereRenderer() {
	}

	public static AtmosphereRenderer get() {
		if ( instance == null ) {
			instance = new AtmosphereRenderer();
		}
		return instance;
	}

	public static boolean isEnabled() {
		return ShaderRuntime.pipelineState().atmosphereEnabled();
	}

	public void beginFrame(
		final CameraRenderState cameraState,
		final LevelRenderState levelRenderState,
		final Matrix4fc modelViewMatrix,
		final Vector4f fallbackFogColor,
		final RenderTarget mainTarget ) {

		// When the pass is disabled or there is no projection, execute is blocked until a later
		// beginFrame succeeds.
		if ( !isEnabled() || cameraState == null || cameraState.projectionMatrix == null ) {
			this.preparedThisFrame = false;
			return;
		}

		ensureGpuResources();

		this.projection.set( cameraState.projectionMatrix );
		this.inverseProjection.set( this.projection ).invert();
		// View matrix fallback order: explicit model-view first, then the camera's rotation-only
		// matrix, then identity.
		if ( modelViewMatrix != null ) {
			this.modelView.set( modelViewMatrix );
		} else if ( cameraState.viewRotationMatrix != null ) {
			this.modelView.set( cameraState.viewRotationMatrix );
		} else {
			this.modelView.identity();
		}

		if ( mainTarget != null ) {
			this.screenWidth = Math.max( 1, mainTarget.width );
			this.screenHeight = Math.max( 1, mainTarget.height );
		}

		// The sky colour is reset every frame because the fog lerp below changes it in place;
		// without the reset, it would drift toward the fog colour over many frames whenever no sky
		// state arrives.
		this.skyColor.set( 0.58F, 0.68F, 0.86F );
		if ( levelRenderState != null && levelRenderState.skyRenderState != null ) {
			CustomCelestials.setCelestialDirection( levelRenderState.skyRenderState.sunAngle, this.sunDirection );
			unpackRgb( levelRenderState.skyRenderState.skyColor, this.skyColor );
		} else {
			this.sunDirection.set( 0.0F, 1.0F, 0.0F );
		}
		if ( fallbackFogColor != null ) {
			// Blends 35% toward the fog colour. For example, a sky red of 0.58 with a fog red of
			// 0.0 gives 0.377.
			this.skyColor.lerp( this.fallbackSkyColor.set( fallbackFogColor.x, fallbackFogColor.y, fallbackFogColor.z ), 0.35F );
		}
		// Sun visibility ramps linearly with sun height: y = -0.08 gives 0, y = 0.04 gives 0.5,
		// and y ≥ 0.16 gives 1.
		this.sunVisibility = clamp01( ( this.sunDirection.y + 0.08F ) / 0.24F );
		// Warmth is 1 at or below y = 0.05 and 0 at or above y = 0.52. At full warmth the sun
		// colour becomes (1, 0.68, 0.34), which is redder than the noon (1, 0.86, 0.62).
		final float warmth = 1.0F - smoothstep( 0.05F, 0.52F, this.sunDirection.y );
		this.sunColor.set( 1.0F, 0.86F - 0.18F * warmth, 0.62F - 0.28F * warmth );

		// Sun and up directions are moved into view space. transformDirection ignores translation,
		// and normalizing removes any scale.
		this.modelView.transformDirection( this.sunDirection, this.sunDirectionView ).normalize();
		this.modelView.transformDirection( WORLD_UP, this.upDirectionView ).normalize();

		float fallbackRenderDistanceEnd = 192.0F;
		final Minecraft minecraft = Minecraft.getInstance();
		if ( minecraft != null ) {
			// Render distance in chunks times 16 blocks, with a minimum of 64. For example, 12
			// chunks gives 192, so the fallback fog starts at 96.
			fallbackRenderDistanceEnd = Math.max( 64.0F, minecraft.options.getEffectiveRenderDistance() * 16.0F );
		}
		this.rainFactor = minecraft != null && minecraft.level != null ? clamp01( minecraft.level.getRainLevel( 1.0F ) ) : 0.0F;

		this.renderDistanceStart = Math.max( 0.0F, fallbackRenderDistanceEnd - 96.0F );
		this.renderDistanceEnd = fallbackRenderDistanceEnd;
		this.skyFogEnd = fallbackRenderDistanceEnd;
		this.environmentalFogEnd = fallbackRenderDistanceEnd;

		// Engine fog data overrides the fallbacks. The end is kept at least start + 1, so the span
		// is never zero or negative: start 200 with end 150 becomes end 201.
		if ( cameraState.fogData != null ) {
			final float renderDistanceStart = Math.max( 0.0F, cameraState.fogData.renderDistanceStart );
			final float renderDistanceEnd = Math.max( renderDistanceStart + 1.0F, cameraState.fogData.renderDistanceEnd );

			this.renderDistanceStart = renderDistanceStart;
			this.renderDistanceEnd = renderDistanceEnd;
			this.skyFogEnd = Math.max( 1.0F, cameraState.fogData.skyEnd );
			this.environmentalFogEnd = Math.max( 1.0F, cameraState.fogData.environmentalEnd );
		}

		this.preparedThisFrame = true;
	}

	public boolean execute( final CommandEncoder encoder, final RenderTarget sourceColorTarget, final RenderTarget outputTarget, final RenderTarget depthTarget ) {
		if ( encoder == null || !canExecute( sourceColorTarget, outputTarget, depthTarget ) ) {
			return false;
		}

		ensureGpuResources();
		// Parameters are re-uploaded on every execute, so a quality preset change applies on the
		// next draw.
		upload( encoder );

		// Renders into the output colour only, with no clear and no depth attachment; depth is
		// read through a sampler instead.
		try (
			final RenderPass pass = encoder.createRenderPass(
				() -> "Selvilin Atmosphere Composite",
				outputTarget.getColorTextureView(),
				Optional.empty(),
				null,
				OptionalDouble.empty() )
		) {
			pass.setPipeline( ShaderPipelines.ATMOSPHERE_COMPOSITE );
			RenderSystem.bindDefaultUniforms( pass );
			pass.bindTexture( "SceneColorSampler", sourceColorTarget.getColorTextureView(), this.linearSampler );
			pass.bindTexture( "SceneDepthSampler", depthTarget.getDepthTextureView(), this.depthSampler );
			pass.setUniform( "AtmosphereParams", this.paramsSlice );

			// Three vertices and one instance cover the screen with a single triangle; no vertex
			// buffer is bound.
			pass.draw( 3, 1, 0, 0 );
		}
		return true;
	}

	private boolean canExecute( final RenderTarget sourceColorTarget, final RenderTarget outputTarget, final RenderTarget depthTarget ) {
		return this.preparedThisFrame
			&& sourceColorTarget != null
			&& sourceColorTarget.getColorTexture() != null
			&& outputTarget != null
			&& outputTarget.getColorTexture() != null
			&& depthTarget != null
			&& depthTarget.getDepthTexture() != null
			&& ShaderPipelines.ATMOSPHERE_COMPOSITE != null;
	}

	private void upload( final CommandEncoder encoder ) {
		final ShaderQualityPreset quality = ShaderRuntime.config().atmosphereQualityPreset();
		this.uploadBuffer.clear();

		// JOML's get(ByteBuffer) writes at the current position without advancing it, so each
		// matrix offset is set by hand: projection at 0, inverse at 64, vectors from 128.
		this.projection.get( this.uploadBuffer );
		this.uploadBuffer.position( 64 );
		this.inverseProjection.get( this.uploadBuffer );
		this.uploadBuffer.position( 128 );

		putVec4( this.sunDirectionView.x, this.sunDirectionView.y, this.sunDirectionView.z, this.sunVisibility );
		putVec4( this.upDirectionView.x, this.upDirectionView.y, this.upDirectionView.z, this.rainFactor );
		putVec4( this.skyColor.x, this.skyColor.y, this.skyColor.z, fogIntensity( quality ) );
		putVec4( this.sunColor.x, this.sunColor.y, this.sunColor.z, shaftIntensity( quality ) );
		// The sample count travels as a float in z, and renderDistanceEnd appears again in the
		// last row.
		putVec4( this.screenWidth, this.screenHeight, sampleCount( quality ), this.renderDistanceEnd );
		putVec4( this.renderDistanceStart, this.renderDistanceEnd, this.skyFogEnd, this.environmentalFogEnd );

		// Rewinds to 0 with the limit still at capacity, so writeToBuffer reads all 224 bytes.
		this.uploadBuffer.rewind();
		encoder.writeToBuffer( this.paramsSlice, this.uploadBuffer );
	}

	/**
	 * Creates the resources once. A non-null paramsBuffer means all three resources already exist.
	 */
	private void ensureGpuResources() {
		if ( this.paramsBuffer != null ) {
			return;
		}

		this.paramsBuffer = RenderSystem.getDevice().createBuffer(
			() -> "selvilin:atmosphere_params",
			GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
			PARAM_BYTES );
		this.paramsSlice = this.paramsBuffer.slice();
		// Colour is sampled linearly, while depth uses nearest filtering so depth values are never
		// blended across edges. Both clamp at the borders.
		this.linearSampler = RenderSystem.getDevice().createSampler(
			AddressMode.CLAMP_TO_EDGE,
			AddressMode.CLAMP_TO_EDGE,
			FilterMode.LINEAR,
			FilterMode.LINEAR,
			1,
			OptionalDouble.of( 0.0D ) );
		this.depthSampler = RenderSystem.getDevice().createSampler(
			AddressMode.CLAMP_TO_EDGE,
			AddressMode.CLAMP_TO_EDGE,
			FilterMode.NEAREST,
			FilterMode.NEAREST,
			1,
			OptionalDouble.of( 0.0D ) );
	}

	private void putVec4( final float x, final float y, final float z, final float w ) {
		this.uploadBuffer.putFloat( x );
		this.uploadBuffer.putFloat( y );
		this.uploadBuffer.putFloat( z );
		this.uploadBuffer.putFloat( w );
	}

	/**
	 * Ray-march sample count per preset. OFF yields 0, and all five presets are covered.
	 */
	private static int sampleCount( final ShaderQualityPreset quality ) {
		return switch ( quality ) {
			case OFF -> 0;
			case LOW -> 8;
			case MEDIUM -> 12;
			case HIGH -> 20;
			case ULTRA -> 40;
		};
	}

	private static float fogIntensity( final ShaderQualityPreset quality ) {
		return switch ( quality ) {
			case OFF -> 0.0F;
			case LOW -> 0.65F;
			case MEDIUM -> 0.85F;
			case HIGH -> 1.05F;
			case ULTRA -> 1.20F;
		};
	}

	private static float shaftIntensity( final ShaderQualityPreset quality ) {
		return switch ( quality ) {
			case OFF -> 0.0F;
			case LOW -> 0.18F;
			case MEDIUM -> 0.34F;
			case HIGH -> 0.52F;
			case ULTRA -> 0.68F;
		};
	}

	/**
	 * Drops the alpha byte. For example, 0x7FA0FF becomes (127/255 ≈ 0.498, 160/255 ≈ 0.627, 1.0).
	 */
	private static void unpackRgb( final int packedColor, final Vector3f out ) {
		out.set(
			( ( packedColor >> 16 ) & 255 ) / 255.0F,
			( ( packedColor >> 8 ) & 255 ) / 255.0F,
			( packedColor & 255 ) / 255.0F );
	}

	private static float clamp01( final float value ) {
		return Math.max( 0.0F, Math.min( 1.0F, value ) );
	}

	private static float smoothstep( final float edge0, final float edge1, final float value ) {
		// Hermite curve 3x² − 2x³ on the clamped position. For example, edges 0.05 to 0.52 at
		// 0.285 give x = 0.5 and a result of 0.5.
		final float x = clamp01( ( value - edge0 ) / ( edge1 - edge0 ) );
		return x * x * ( 3.0F - 2.0F * x );
	}

	/**
	 * Releases GPU objects only if they were created, then clears the singleton so get builds a
	 * new instance with fresh resources.
	 */
	public static void close() {
		if ( instance == null ) {
			return;
		}
		if ( instance.paramsBuffer != null ) {
			instance.paramsBuffer.close();
		}
		if ( instance.linearSampler != null ) {
			instance.linearSampler.close();
		}
		if ( instance.depthSampler != null ) {
			instance.depthSampler.close();
		}
		instance = null;
	}
}
